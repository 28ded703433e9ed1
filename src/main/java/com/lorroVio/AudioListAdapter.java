/*
 * Shows a Playlist in a RecyclerView, reading its size, tracks and current track afresh each time
 * rows are counted or bound, so setPlaylist is how a different list is swapped in. Each row holder
 * gets its tap and context-menu listeners once, when it is created, and they look up the row's
 * position only when the event fires, so a recycled row reports the track it shows now.
 */
package com.lorroVio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist screen, one per track, drawn from the screen's row layout: title,
 * description and, on the current track, the player's state. A tap selects the track; a
 * long-press opens the track's context menu, whose items go to the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Holds the three child views, found once per inflated row, so binding does not search the
     * layout again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length, in tracks and in current
        // track.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null without a playlist or outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent to get its layout params but does not attach the row, because
        // RecyclerView adds it itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the list is being updated, getAdapterPosition can return
                // RecyclerView.NO_POSITION (-1); that value is passed on unchanged.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE, unlike INVISIBLE, frees the description's space, so a row without a description is
        // shorter.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Only the row at the playlist's current track gets an icon; the other rows use INVISIBLE
        // so the icon keeps its space and the titles line up.
        if(position == playlist.getCurrentTrack()) {
            holder.state.setImageResource(getStateIcon(playlist.state));
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stopped, and any state not listed, falls to the default current-track icon; for example,
     * Paused gives ic_row_paused.
     */
    private static int getStateIcon(AudioService.State state) {
        switch(state) {
            case Playing:
                return R.drawable.ic_row_playing;
            case Paused:
                return R.drawable.ic_row_paused;
            case Preparing:
                return R.drawable.ic_row_preparing;
            default:
                return R.drawable.ic_row_current;
        }
    }
}
