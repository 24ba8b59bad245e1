/*
 * Binds a Playlist to RecyclerView rows built from the platform two-line list layout. The first
 * line shows the episode title and the second its download or cache state, as reported by the
 * CacheStore. Replacing the playlist or the store redraws every row. Each row's listeners are
 * attached once, when the holder is created, and look up the row's position only when the event
 * happens.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode rows: each shows its title and its cache or player status. A tap reports the row to
 * the click listener; a long press lets the menu listener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            // Both views come from android.R.layout.simple_list_item_2.
            title = view.findViewById(android.R.id.text1);
            status = view.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    Playlist playlist;
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
                           Playlist playlist, CacheStore cacheStore) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list; onBindViewHolder() relies on this and reads the
        // playlist without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it stays right after rows move. It can be
                // RecyclerView.NO_POSITION (-1) while an update is pending, and is passed on as it
                // is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Without a store, every row shows NONE.
        CacheItem.CacheStatus status = cacheStore == null ? CacheItem.CacheStatus.NONE : cacheStore.getStatus(item.uri);
        // An idle status (NONE, READY or STOPPED) is replaced by DOWNLOADED when the store reports
        // the URI as downloaded; any other status is shown unchanged.
        if (cacheStore != null && (status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.READY || status == CacheItem.CacheStatus.STOPPED)
                && cacheStore.isDownloaded(item.uri)) {
            status = CacheItem.CacheStatus.DOWNLOADED;
        }
        holder.status.setText(status.getLabel(context));
    }
}
