package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * This is customized divider item decoration that allows user to exclude leading view from having
 * decoration.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private boolean leadingItemSkipped;
    private int edgeOffset;
    private int dividerPadding;
    private int orientation;
    private boolean selectedByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider comes from the theme's listDivider attribute.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = ta.getDrawable(0);
        ta.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With the leading item skipped, the edge offset goes to position 1 instead of 0.
        leadingItemSkipped = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge gap equals the divider padding.
        edgeOffset = dividerPadding;
    }

    /**
     * The item whose ViewHolder is Selectable and has isSelectable() being
     * true will display the normal divider.
     * <p>
     * If the ViewHolder is not Selectable, the decoration will be shown (or hidden)
     * based on selectedByDefault. Adapter position 0 never gets one.
     *
     * @return true for showing decoration, false for hiding decoration
     */
    private boolean shouldDrawDivider(View v, RecyclerView parent) {
        if (parent.getChildLayoutPosition(v) == 0) {
            return false;
        }
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(v);
        if (viewHolder instanceof Selectable) {
            return ((Selectable) (viewHolder)).isSelectable();
        }
        // Holders that are not Selectable use selectedByDefault, which starts false.
        return selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int leadingOffset = 0;
        int trailingOffset = 0;
        int leadingItemIndex = leadingItemSkipped ? 1 : 0;
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        // The else-if gives an item that is both the leading index and the last only the leading
        // offset; with the leading item skipped and two items, position 1 gets no trailing gap.
        if (position == leadingItemIndex) {
            leadingOffset = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            trailingOffset = edgeOffset;
        }
        // Position 0 never reserves divider space. Vertically, with padding and edge offset 16 and
        // a 1 px divider, position 1 gets top 16 + 16 + 1 = 33.
        if (shouldDrawDivider(view, parent)) {
            leadingOffset += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // This set replaces the one above; the leading offset already includes the
                // padding.
                outRect.set(0, leadingOffset + divider.getIntrinsicHeight(), 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingOffset + divider.getIntrinsicWidth(), 0, trailingOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft, dividerTop, dividerRight, dividerBottom;
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the parent's width inside its horizontal padding.
            dividerLeft = parent.getPaddingLeft();
            dividerRight = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // we check if ViewHolder is Selectable and isSelectable() is true or not
                if (!shouldDrawDivider(child, parent)) {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Adding the rounded translation makes the divider follow items while they
                // animate; 2.6 becomes 3.
                final int translation = (int) (child.getTranslationY() + 0.5f);
                // The divider ends at the child's outer top edge, margin included, and extends
                // up by its intrinsic height into the space reserved above the child.
                dividerBottom = child.getTop() - params.topMargin + translation;
                dividerTop = dividerBottom - height;

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        } else {
            dividerTop = parent.getPaddingTop();
            dividerBottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // we check if ViewHolder is Selectable and isSelectable() is true or not
                if (!shouldDrawDivider(child, parent)) {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The horizontal case mirrors the vertical one, using X translation and left
                // margins.
                final int translation = (int) (child.getTranslationX() + 0.5f);
                dividerRight = child.getLeft() - params.leftMargin + translation;
                dividerLeft = dividerRight - width;

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }
    }

    public interface Selectable {
        boolean isSelectable();
    }
}
