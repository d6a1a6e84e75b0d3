/*
 * Binds a Playlist to RecyclerView rows built from the given layout. Each row shows its item's
 * title and description, and the row at the playlist's current index is activated. The adapter
 * registers itself through Playlist.addListener and redraws all rows when onCurrentChanged reports
 * the playlist it shows; changes to any other playlist are ignored. Each Row passes taps and
 * context-menu creation, with its adapter position, to the two listeners given at construction.
 */
package com.telsaria.vegedream.frrrgshg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track's row
 * is activated. A tap and a long press (the context menu) go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> implements Playlist.Listener {

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.rowLayout = rowLayout;
        // Goes through setPlaylist so that the first playlist is registered and shown the same way
        // as any later one.
        setPlaylist(playlist);
    }

    /** Shows the playlist and follows its current track. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        Playlist.addListener(this);
        notifyDataSetChanged();
    }

    AudioItem getItem(int index) {
        // A null playlist acts as an empty list: getItem gives null and getItemCount gives 0.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public void onCurrentChanged(Playlist changed) {
        if (changed == playlist) {
            // Redraws every row, because both the old current row and the new one change their
            // activated state.
            notifyDataSetChanged();
        }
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
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Only one position matches. For example, with currentIndex 2, only the row at position 2
        // is activated and all others are cleared.
        row.itemView.setActivated(position == playlist.currentIndex());
    }

    class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it follows any rows that moved after
            // this holder was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
