/*
 * A RecyclerView adapter that shows one title per row from whichever cursor was last swapped in,
 * and shows nothing while there is none. The owner passes each new loader cursor to swapCursor and
 * deals with the returned old one itself. onBindViewHolder reads a row by moving the one shared
 * cursor to the requested position.
 */
package com.mivorio.dev137436.app339468;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a channel's entries from a cursor (columns _id, title, video_id, description, pubdate,
 * thumb); each row shows the entry's title.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.Row> {
    private Cursor cursor;

    static final class Row extends RecyclerView.ViewHolder {
        final TextView title;

        Row(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * Shows the new cursor and returns the old one, which the caller (the loader) still owns.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // Refreshes everything, because a new cursor may differ from the old one in any row.
        notifyDataSetChanged();
        return old;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The framework's one-line list item has a TextView as its root, and the cast depends on
        // that.
        TextView view = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new Row(view);
    }

    @Override
    public void onBindViewHolder(Row holder, int position) {
        cursor.moveToPosition(position);
        // Looks up the column on every bind; a cursor without a title column makes this throw
        // IllegalArgumentException.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
