/*
 * Extends the shared row adapter with a sorted set of selected positions and a fade-in for rows
 * shown for the first time. Each bind picks the icon by priority: a check for a selected row, then
 * the playing mark when the row's media id equals the activity controller's current metadata media
 * id, then the folder or song icon. Taps and long presses are routed to the listener like in the
 * folder selector.
 */
package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The folder's contents in NewFilesActivity, with multi-selection (a check icon) and the song now
 * playing marked (read from the activity's media controller at each bind).
 */
public class MediaItemAdapter extends ItemListAdapter {
    public interface ItemClickListener {
        void onIconClick(int position);
        void onItemClick(int position);
        boolean onIconLongClick(int position);
        boolean onItemLongClick(int position);
    }

    private ItemClickListener listener;
    /**
     * Holds positions rather than items, so after new items are set they refer to whatever rows
     * then sit at those positions.
     */
    private final SortedSet<Integer> selected = new TreeSet<>();
    /**
     * Starts at 0, so row 0 never fades unless setLastPosition(-1) is called.
     */
    private int lastPosition;

    public MediaItemAdapter(Context context) {
        super(context);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /** Rows bound past this position for the first time fade in. */
    public void setLastPosition(int position) {
        lastPosition = position;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        // With lastPosition 4, binding row 5 fades it in over 300 ms and raises lastPosition to 5;
        // scrolling back to row 3 binds with no fade.
        if (position > lastPosition) {
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(300);
            lastPosition = position;
        }
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void toggleSelection(int position) {
        // remove returns false when the position was absent, so a single call flips its
        // membership.
        if (!selected.remove(position)) {
            selected.add(position);
        }
        // Rebinds the row so iconOf switches between the check and the normal icon.
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<Integer> getSelectedPositions() {
        // A copy, in ascending order thanks to the TreeSet.
        return new ArrayList<>(selected);
    }

    public void clearSelections() {
        selected.clear();
        // Redraws every row so that no check icon is left behind.
        notifyDataSetChanged();
    }

    /** Flips the icon in, as its row's selection changes. */
    public void updateIcon(ImageView icon) {
        // Starts edge-on at 90 degrees and turns to face the viewer over 200 ms.
        icon.setRotationY(90f);
        icon.animate().rotationY(0f).setDuration(200);
    }

    @Override
    protected int iconOf(int position) {
        if (selected.contains(position)) {
            return R.drawable.ic_list_check;
        }
        // The context must be an Activity or this cast throws; the controller is null until the
        // activity has one set.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController((Activity) context);
        MediaMetadataCompat metadata = controller != null ? controller.getMetadata() : null;
        // Works because MediaIds uses the file path as both the item's media id and the metadata's
        // media id.
        if (metadata != null && getItem(position).getMediaId().equals(
                metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
            return R.drawable.ic_list_playing;
        }
        return super.iconOf(position);
    }

    @Override
    protected void onClick(int position, boolean onIcon) {
        if (onIcon) {
            listener.onIconClick(position);
        } else {
            listener.onItemClick(position);
        }
    }

    @Override
    protected boolean onLongClick(int position, boolean onIcon) {
        return onIcon ? listener.onIconLongClick(position) : listener.onItemLongClick(position);
    }
}
