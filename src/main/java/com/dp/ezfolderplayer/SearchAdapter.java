package com.dp.ezfolderplayer;

import android.content.Context;

/**
 * Search results, in MediaAdapter's rows; the row at the selected position is selected. A tap on
 * a row or on a folder's play icon is an item click.
 */
public class SearchAdapter extends MediaAdapter {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private int selectedPosition;

    public SearchAdapter(Context context, final OnItemClickListener listener) {
        super(context, new Listener() {
            @Override
            public void onItemClick(int position) {
                listener.onItemClick(position);
            }

            @Override
            public boolean onItemLongClick(int position) {
                return false;
            }

            @Override
            public void onItemPlayClick(int position) {
                listener.onItemClick(position);
            }
        });
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setSelected(position == selectedPosition);
    }
}
