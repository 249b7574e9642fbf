/*
 * Merges section header rows into a base RecyclerView adapter's rows and tracks a set of selected
 * rows. setSections fixes each header's sectioned position, and getItemCount, getItemViewType and
 * onBindViewHolder map every other position back to the base adapter through toBasePosition.
 * Header rows are created and bound here; all other rows are created and bound by the base adapter
 * and then marked activated when selected. Selections are keyed by sectioned position and are not
 * moved when the sections or the base data change.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts header rows into a base adapter's rows and keeps which rows are selected (the row views are
 * activated). Positions are sectioned ones, with the headers, unless named base positions.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for header rows, so the base adapter's own view types must never be -1.
     */
    private static final int SECTION_TYPE = -1;

    public static class Section {
        final int firstPosition;
        final CharSequence title;
        /**
         * Set by setSections; stays 0 until then.
         */
        int sectionedPosition;

        /** A header over the base row at firstPosition. */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /**
     * Used only to inflate header rows.
     */
    private final Context context;
    private final int sectionLayout;
    private final int sectionTextId;
    private final RecyclerView.Adapter base;
    /**
     * Empty until setSections runs, so at first every position passes straight through to the base
     * adapter.
     */
    private Section[] sections = new Section[0];
    /**
     * Keys are sectioned positions; a deselected key is deleted rather than set to false, so
     * size() counts only selected rows.
     */
    private final SparseBooleanArray selected = new SparseBooleanArray();

    public SectionedAdapter(Context context, int sectionLayout, int sectionTextId, RecyclerView.Adapter base) {
        this.context = context;
        this.sectionLayout = sectionLayout;
        this.sectionTextId = sectionTextId;
        this.base = base;
        // Only a full data change of the base is forwarded and re-binds every row; the sections
        // keep the positions from the last setSections.
        base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** Sections in the order of their first base positions. */
    public void setSections(Section[] sections) {
        for (int i = 0; i < sections.length; i++) {
            // Each header pushes the later ones down one row, e.g. sections at base 0 and 3 get
            // sectioned positions 0 and 4; this only holds if the array is sorted by
            // firstPosition.
            sections[i].sectionedPosition = sections[i].firstPosition + i;
        }
        this.sections = sections;
        notifyDataSetChanged();
    }

    public boolean isSectionHeader(int position) {
        return section(position) != null;
    }

    /**
     * Linear scan of the sections; null for a position that is a base row.
     */
    private Section section(int position) {
        for (Section section : sections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    /** The base position of a sectioned one; RecyclerView.NO_POSITION for a header. */
    public int toBasePosition(int position) {
        if (isSectionHeader(position)) {
            return RecyclerView.NO_POSITION;
        }
        // Counts headers above the position, e.g. with headers at 0 and 4, position 5 has two
        // above it and maps to base 3, and position 1 maps to base 0.
        int headers = 0;
        for (Section section : sections) {
            if (section.sectionedPosition < position) {
                headers++;
            }
        }
        return position - headers;
    }

    public void toggle(int position) {
        if (selected.get(position)) {
            selected.delete(position);
        } else {
            selected.put(position, true);
        }
        // Re-binds only this row so its activated state updates.
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        return selected.get(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** In ascending order. */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        // SparseBooleanArray keeps its keys sorted, which gives the ascending order.
        for (int i = 0; i < selected.size(); i++) {
            positions.add(selected.keyAt(i));
        }
        return positions;
    }

    public void clearSelections() {
        selected.clear();
        // Every row may have been activated, so all are re-bound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row per header.
        return base.getItemCount() + sections.length;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? SECTION_TYPE : base.getItemViewType(toBasePosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            // ViewHolder is abstract, hence the empty anonymous subclass; the header layout has no
            // holder fields, so its TextView is looked up on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(sectionLayout, parent, false)) {
            };
        }
        return base.onCreateViewHolder(parent, viewType);
    }

    /**
     * The base adapter is a raw type, so passing the holder to it is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = section(position);
        if (section != null) {
            ((TextView) holder.itemView.findViewById(sectionTextId)).setText(section.title);
        } else {
            // The holder was created by the base adapter for this row's view type, so the base
            // binds it at the mapped base position.
            base.onBindViewHolder(holder, toBasePosition(position));
            // Set after the base bind so the base cannot overwrite the selection state.
            holder.itemView.setActivated(isSelected(position));
        }
    }
}
