/*
 * Adapts the shared row list for the folder selector. Each tap or long press arrives with a flag
 * saying whether it hit the icon, and is handed to one of the four ItemClickListener methods.
 * setSelection marks one row as selected.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;

/** The folder selector's list: each tap or long press of a row or its icon opens the item. */
public class FolderAdapter extends ItemListAdapter {
    public interface ItemClickListener {
        void onItemClick(int position);
        void onIconClick(int position);
        boolean onItemLongClick(int position);
        boolean onIconLongClick(int position);
    }

    private ItemClickListener listener;

    public FolderAdapter(Context context) {
        super(context);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the position, so the row looks selected from its next bind onward; call refresh
     * to redraw right away.
     */
    public void setSelection(int position) {
        select(position);
    }

    /**
     * setItemClickListener must have run before the first tap, because listener is called
     * directly.
     */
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
