/*
 * Shows a Playlist as one row per item in list-index order and forwards row taps and long-press
 * menus to the two listeners. Each row inflates rowLayoutRes, and TrackViewHolder finds the title,
 * description and state icon views in it once. onBindViewHolder fills those views from getItem and
 * compares the row's position with the playlist's current index to choose a state icon.
 * setPlaylist swaps the data and rebinds every row, and a null playlist shows as an empty list.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist in list-index order: title, description and, on the current track's row, the
 * playback state. A tap and a long-press context menu go to the two listeners with the row index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Any layout given here must contain TextViews with ids title and description and an ImageView
     * with id state_icon, because TrackViewHolder casts the results of findViewById to those
     * types.
     */
    private final int rowLayoutRes;
    /**
     * May be null, and getItem and getItemCount then report no rows, so onBindViewHolder is never
     * called while it is null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the old and new lists cannot be compared item by item here.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item == null ? null : item.title;
        // An item with no title shows its url instead, so a row is never blank while it has an
        // item.
        if (TextUtils.isEmpty(title) && item != null)
            title = item.url;
        holder.title.setText(title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Zero means no icon, and only the row at the playlist's current index gets one.
        int stateIcon = 0;
        if (position == playlist.getCurrentIndex()) {
            switch (playlist.playbackState) {
                case Playing:
                    stateIcon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    stateIcon = R.drawable.ic_pause_black_24dp;
                    break;
                case Preparing:
                    stateIcon = R.drawable.ic_refresh_black_24dp;
                    break;
                // Any other playback state shows the stop icon.
                default:
                    stateIcon = R.drawable.ic_stop_black_24dp;
                    break;
            }
        }
        if (stateIcon != 0)
            holder.state.setImageResource(stateIcon);
        // The visibility is set on every bind because holders are recycled: a row that stops being
        // current must lose the icon it showed before. INVISIBLE keeps the icon's space, so titles
        // stay aligned across rows.
        holder.state.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (ImageView) row.findViewById(R.id.state_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so the index matches the row's present place
            // even after inserts or removals. It can be RecyclerView.NO_POSITION (-1) while a
            // layout is pending, and that value is passed on as it is.
            if (clickListener != null)
                clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
