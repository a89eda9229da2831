/*
 * RecyclerView adapter that reads its row count and items straight from a Playlist, so each bind
 * sees the playlist as it is at that moment; setPlaylist swaps the playlist and redraws every row.
 * Rows are inflated from the layout passed in, which must contain row_title and row_description.
 * Each ViewHolder forwards taps and context-menu requests, with its adapter position, to the two
 * listeners given at construction.
 */
package com.b.t.s.android.maker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in the row layout it is given, the current track activated. A tap
 * on a row goes to the OnItemClickListener, a long press builds the row's context menu through the
 * OnItemContextListener; the menu's choices then reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final OnItemClickListener clickListener;

    private final OnItemContextListener contextListener;

    private final int rowLayoutRes;

    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the old and new playlists may differ anywhere.
        notifyDataSetChanged();
    }

    /**
     * The track in the row, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Range checking is left to Playlist.getItem, which returns null outside 0..size-1.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // row's layout params are built.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description takes no space.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Activated marks the playlist's current track; a change of current track shows only once
        // the row is rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, which can be
            // RecyclerView.NO_POSITION while the data is changing.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu; the holder adds no items itself.
            contextListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
