/*
 * The adapter keeps only a reference to a Playlist and asks it for the size, the items and the
 * current index on each bind. setPlaylist swaps that reference and redraws every row, and a null
 * playlist shows an empty list. Both listeners are attached once per holder when it is created.
 * They read the holder's adapter position only when fired, so a recycled holder reports the row it
 * now shows rather than the one it was made for.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the layout the section passes. A row shows the
 * track's title (R.id.track_row_title), and its marker (R.id.track_row_current) shows only on the
 * playlist's current track. A tap selects the track; a long press opens the row's context menu,
 * which the menu listener fills and the activity's onContextItemSelected answers.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Called with the adapter position of the tapped row.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /**
     * Gets the menu being built and the adapter position of the long-pressed row, so the listener
     * can add items for that track.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Either view may be absent from the row layout, in which case onBindViewHolder skips it.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View current;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            current = row.findViewById(R.id.track_row_current);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it, and it may be null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener,
                            TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        // Out-of-range positions give null instead of reaching the playlist.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION comes back while the row is being removed or the data is changing
                // before the next layout; the tap is then dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && selectListener != null) {
                    selectListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateTrackMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The cast holds only while the playlist stores AudioItems; a null item shows an empty
        // title.
        AudioItem item = (AudioItem) getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.current != null) {
            // INVISIBLE keeps the marker's space, so titles line up whether or not the row is
            // current; playlist is non-null here because a null playlist gives zero rows and no
            // binds.
            holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
