/*
 * Binds a list of MediaItems to rows inflated from one layout. Each row shows the item's
 * description title and subtitle, and an icon that subclasses may replace. A tap or long press on
 * the row or on its icon goes to the abstract onClick and onLongClick, with a flag for the icon.
 * setItems and select only store state, so refresh or a subclass notify call is needed to redraw.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of media items for B's lists (icon, title, subtitle); the subclasses hand on taps and long
 * presses of a row or of its icon. The selected position, if any, is shown as the selected row.
 */
public abstract class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.Holder> {
    protected final Context context;
    /**
     * Never null: setItems swaps a null argument for an empty list.
     */
    private List<MediaItem> items = new ArrayList<>();
    /**
     * -1 means no row is selected, since no adapter position equals -1.
     */
    private int selectedPosition = -1;

    protected ItemListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Does not notify the RecyclerView; call refresh afterwards, or the old count and rows stay on
     * screen.
     */
    public void setItems(List<MediaItem> items) {
        this.items = items != null ? items : new ArrayList<MediaItem>();
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public MediaItem getItem(int position) {
        return items.get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    protected void select(int position) {
        selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_new_media, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MediaDescriptionCompat description = getItem(position).getDescription();
        holder.title.setText(description.getTitle());
        holder.subtitle.setText(description.getSubtitle());
        holder.icon.setImageResource(iconOf(position));
        // Re-evaluated on every bind, so a recycled view loses the selected look once it holds
        // another position.
        holder.itemView.setSelected(position == selectedPosition);
    }

    /**
     * Browsable items (folders) get the folder icon and everything else gets the song icon;
     * subclasses override this to put their own states first.
     */
    protected int iconOf(int position) {
        return getItem(position).isBrowsable() ? R.drawable.ic_list_folder_play : R.drawable.ic_list_song;
    }

    protected abstract void onClick(int position, boolean onIcon);

    protected abstract boolean onLongClick(int position, boolean onIcon);

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.imageView_icon);
            title = view.findViewById(R.id.textView_title);
            subtitle = view.findViewById(R.id.textView_subtitle);
            // Both the whole row and the icon get the same listeners, and view == icon tells them
            // apart. The icon's own listener consumes its touches, so a tap on it is reported
            // once, with onIcon true.
            for (View target : new View[] {view, icon}) {
                target.setOnClickListener(this);
                target.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while the row is being removed or before layout, and a
            // tap then is dropped rather than sent with an invalid index.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                ItemListAdapter.this.onClick(getAdapterPosition(), view == icon);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false lets the system treat the long press as not handled.
            return getAdapterPosition() != RecyclerView.NO_POSITION
                    && ItemListAdapter.this.onLongClick(getAdapterPosition(), view == icon);
        }
    }
}
