/*
 * Binds MediaItem rows into item_media views, choosing icon, title, song count and the play button
 * by isFolder. setItems keeps the caller's list object itself and setSortMode sorts that list in
 * place; neither notifies the RecyclerView, so the caller must call refresh afterwards. Row
 * clicks, long clicks and the folder play button reach the Listener with getAdapterPosition.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dp.ezfolderplayer.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of folders (name, song count, play icon) and songs (title). The row of the playing song is
 * selected while the highlight is on. Positions given to the listener are the RecyclerView's.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {
    public interface Listener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);

        void onItemPlayClick(int position);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Starts empty so getItemCount and binding work before setItems.
     */
    private List<MediaItem> items = new ArrayList<>();
    private boolean highlightNowPlaying;

    public MediaAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<MediaItem> items) {
        // null becomes an empty list; any other list is stored, not copied.
        this.items = items == null ? new ArrayList<MediaItem>() : items;
    }

    /** Sorts the items; 0, the one mode, is folders before songs, each by file name, case ignored. */
    public void setSortMode(int sortMode) {
        // sortMode is not read; e.g. folders "b" and "A" and song "a.mp3" come out A, b, a.mp3.
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                // Kind decides first; names are compared only within one kind, and songs by the
                // file name of their path, not their title.
                return a.isFolder() != b.isFolder() ? (a.isFolder() ? -1 : 1)
                        : new File(a.path).getName().compareToIgnoreCase(new File(b.path).getName());
            }
        });
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public MediaItem getItem(int position) {
        return items.get(position);
    }

    public void setHighlightNowPlaying(boolean highlightNowPlaying) {
        this.highlightNowPlaying = highlightNowPlaying;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        boolean folder = item.isFolder();
        holder.icon.setImageResource(folder ? R.drawable.icon_folder : R.drawable.icon_song);
        holder.play.setVisibility(folder ? View.VISIBLE : View.GONE);
        holder.subtitle.setVisibility(folder ? View.VISIBLE : View.GONE);
        if (folder) {
            int count = ((FolderItem) item).songIds.size();
            holder.title.setText(new File(item.path).getName());
            // The count picks the plural form and fills the number, e.g. 1 gives the singular
            // string.
            holder.subtitle.setText(context.getResources().getQuantityString(R.plurals.Nsongs, count, count));
        } else {
            holder.title.setText(((SongItem) item).title);
        }
        // Checked at bind time only, so a new playing track shows after the next refresh.
        TrackInfo playing = PlayerController.getCurrentSource();
        holder.itemView.setSelected(highlightNowPlaying && !folder && playing != null
                && playing.id == ((SongItem) item).mediaId);
    }

    /**
     * Inner class so its click handlers reach the adapter's listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final ImageButton play;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.imageView_icon);
            title = view.findViewById(R.id.textView_title);
            subtitle = view.findViewById(R.id.textView_subtitle);
            play = view.findViewById(R.id.imageButton_play);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            play.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == play) {
                // getAdapterPosition is -1 (NO_POSITION) while the row is pending removal; it is
                // passed on as is.
                listener.onItemPlayClick(getAdapterPosition());
            } else {
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The listener's result decides whether the long click is consumed.
            return listener.onItemLongClick(getAdapterPosition());
        }
    }
}
