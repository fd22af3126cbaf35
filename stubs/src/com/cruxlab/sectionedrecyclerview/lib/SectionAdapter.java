// Stand-in for the cruxlab sectioned-RecyclerView library (com.cruxlab.sectionedrecyclerview.lib),
// which no registry serves. Written from the app's own calls only, not from the library's code:
// this is the one base type of a section that SectionDataManager.addSection accepts.
package com.cruxlab.sectionedrecyclerview.lib;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a SectionDataManager list: an optional header row followed by its item rows.
 * <p>
 * headerVisible: the header is a row of the list. headerPinned: while any row of this section is
 * the topmost visible one, SectionHeaderLayout keeps a copy of the header on top of the list
 * (only for a visible header).
 *
 * @param <IVH> the view holder of the item rows
 * @param <HVH> the view holder of the header
 */
public abstract class SectionAdapter<IVH extends RecyclerView.ViewHolder, HVH extends RecyclerView.ViewHolder> {

    private final boolean headerVisible;
    private final boolean headerPinned;

    protected SectionAdapter(boolean headerVisible, boolean headerPinned) {
        this.headerVisible = headerVisible;
        this.headerPinned = headerVisible && headerPinned;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public boolean isHeaderPinned() {
        return headerPinned;
    }

    /** Number of item rows, the header not included. */
    public abstract int getItemCount();

    public abstract IVH onCreateItemViewHolder(ViewGroup parent);

    public abstract void onBindItemViewHolder(IVH holder, int position);

    /** Called only when the header is visible. */
    public abstract HVH onCreateHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(HVH holder);
}
