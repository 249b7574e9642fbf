/*
 * Passes row and icon taps and long presses from ItemListAdapter to a SearchItemListener, calling
 * the icon or the item method according to where the touch landed.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;

/** The search results: each tap or long press of a row or its icon opens the item. */
public class SearchAdapter extends ItemListAdapter {
    public interface SearchItemListener {
        void onItemClick(int position);
        void onIconClick(int position);
        boolean onItemLongClick(int position);
        boolean onIconLongClick(int position);
    }

    /**
     * Must be set before any row is touched, because both click handlers call it directly.
     */
    private SearchItemListener listener;

    public SearchAdapter(Context context) {
        super(context);
    }

    public void setListener(SearchItemListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        select(position);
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
        // The listener's answer is returned unchanged to ItemListAdapter.
        return onIcon ? listener.onIconLongClick(position) : listener.onItemLongClick(position);
    }
}
