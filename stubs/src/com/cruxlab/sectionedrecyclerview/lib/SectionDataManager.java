// Stand-in for the cruxlab sectioned-RecyclerView library (com.cruxlab.sectionedrecyclerview.lib),
// which no registry serves. Written from the app's own calls only (ZonaActivity,
// AnularZonaActivity), not from the library's code, with just the members they use.
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Keeps an ordered list of sections and shows them all through one RecyclerView.Adapter: for each
 * section, its header row (when the section's header is visible) and then its item rows.
 * <p>
 * The short type given to addSection names the kind of a section: sections of the same type share
 * their recycled view holders, so they must create interchangeable ones (a collision between two
 * sections of the same class is harmless).
 */
public class SectionDataManager {

    private final ArrayList<SectionAdapter> sections = new ArrayList<>();
    private final ArrayList<Short> types = new ArrayList<>();
    private final Adapter adapter = new Adapter();

    public SectionDataManager() {
    }

    /** The adapter over all the sections, to give to RecyclerView.setAdapter. */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    /** Appends a section at the end of the list and notifies the adapter of its rows. */
    public void addSection(SectionAdapter section, short type) {
        if (section == null) {
            throw new IllegalArgumentException("section is null");
        }
        int start = adapter.getItemCount();
        sections.add(section);
        types.add(type);
        int count = rowCount(sections.size() - 1);
        if (count > 0) {
            adapter.notifyItemRangeInserted(start, count);
        }
    }

    public int getSectionCount() {
        return sections.size();
    }

    /** Removes the section at sectionPos; throws IndexOutOfBoundsException for a wrong index. */
    public void removeSection(int sectionPos) {
        if (sectionPos < 0 || sectionPos >= sections.size()) {
            throw new IndexOutOfBoundsException("No section at " + sectionPos + " (count " + sections.size() + ")");
        }
        int start = sectionStart(sectionPos);
        int count = rowCount(sectionPos);
        sections.remove(sectionPos);
        types.remove(sectionPos);
        if (count > 0) {
            adapter.notifyItemRangeRemoved(start, count);
        }
    }

    // ---- positions, shared with SectionHeaderLayout ----

    SectionAdapter getSection(int sectionPos) {
        return sections.get(sectionPos);
    }

    /** Rows of one section: its header row, if visible, plus its items. */
    int rowCount(int sectionPos) {
        SectionAdapter section = sections.get(sectionPos);
        return (section.isHeaderVisible() ? 1 : 0) + section.getItemCount();
    }

    /** Adapter position of the first row (the header row, if visible) of a section. */
    int sectionStart(int sectionPos) {
        int start = 0;
        for (int i = 0; i < sectionPos; i++) {
            start += rowCount(i);
        }
        return start;
    }

    /** Index of the section that holds an adapter position, or -1. */
    int sectionAt(int position) {
        if (position < 0) {
            return -1;
        }
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            int end = start + rowCount(i);
            if (position < end) {
                return i;
            }
            start = end;
        }
        return -1;
    }

    private static int viewType(short type, boolean header) {
        return ((type & 0xFFFF) << 1) | (header ? 0 : 1);
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            int total = 0;
            for (int i = 0; i < sections.size(); i++) {
                total += rowCount(i);
            }
            return total;
        }

        @Override
        public int getItemViewType(int position) {
            int sectionPos = sectionAt(position);
            if (sectionPos < 0) {
                throw new IndexOutOfBoundsException("No row at " + position);
            }
            SectionAdapter section = sections.get(sectionPos);
            boolean header = section.isHeaderVisible() && position == sectionStart(sectionPos);
            return viewType(types.get(sectionPos), header);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            boolean header = (viewType & 1) == 0;
            short type = (short) (viewType >>> 1);
            for (int i = 0; i < sections.size(); i++) {
                if (types.get(i) == type) {
                    SectionAdapter section = sections.get(i);
                    return header ? section.onCreateHeaderViewHolder(parent) : section.onCreateItemViewHolder(parent);
                }
            }
            throw new IllegalStateException("No section of type " + type);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int sectionPos = sectionAt(position);
            SectionAdapter section = sections.get(sectionPos);
            int offset = position - sectionStart(sectionPos);
            if (section.isHeaderVisible()) {
                if (offset == 0) {
                    section.onBindHeaderViewHolder(holder);
                    return;
                }
                offset--;
            }
            section.onBindItemViewHolder(holder, offset);
        }
    }
}
