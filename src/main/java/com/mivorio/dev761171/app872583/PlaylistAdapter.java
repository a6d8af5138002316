/*
 * Binds a playlist's tracks to RecyclerView rows, using the adapter position directly as the
 * playlist row index. Clicks and context-menu requests go back out through the two listener
 * interfaces with that position. setPlaylist swaps the data and redraws every row, and a play or
 * pause icon appears only on the current track's row. addCacheItems is a helper a menu listener
 * can call to add download entries chosen from the track's cache state.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track, at the track's index, showing its title,
 * description and, for the current track, whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The download items of a track's context menu, whose groups the screens handle: 11 download
     * and play, 12 download, 13 cancel the download, 18 play from the start, 19 delete the copy.
     */
    static void addCacheItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService) {
        // Live streams and tracks that cannot be cached get no entries at all, not even the
        // reset-position one.
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        // Without a cache service, the status and cached flag of CacheItem.getDefault() decide the
        // entries.
        CacheItem entry = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.getDefault();
        // A queued or running download offers only cancel, a finished copy offers delete, and
        // otherwise both download choices appear.
        if (entry.status == CacheItem.CacheItemStatus.QUEUED || entry.status == CacheItem.CacheItemStatus.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (entry.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Added in each case that gets past the first check.
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and then the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Rows other than the current one count as Stopped, so only the current row shows an icon:
        // pause when Paused, play for any other state that is not Stopped.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        row.state.setVisibility(state == AudioService.State.Stopped ? View.GONE : View.VISIBLE);
        row.state.setImageResource(state == AudioService.State.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
    }

    /**
     * An inner class, so each row reaches the adapter's two listeners.
     */
    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION, -1, while the row is not bound
            // to a position, and the listeners get that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
