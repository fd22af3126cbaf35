// Stand-in for the cruxlab sectioned-RecyclerView library (com.cruxlab.sectionedrecyclerview.lib),
// which no registry serves. Written from the app's own calls only (ZonaActivity,
// AnularZonaActivity), not from the library's code, with just the members they use.
package com.cruxlab.sectionedrecyclerview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A FrameLayout, used in XML around the RecyclerView, that keeps the header of the current section
 * (the one holding the topmost visible row) pinned on top of the list while it scrolls, for the
 * sections whose header is visible and pinned. The next section's header pushes the pinned one
 * up as it arrives; when a section's own header row sits at the top, no copy is shown.
 */
public class SectionHeaderLayout extends FrameLayout {

    private RecyclerView recyclerView;
    private SectionDataManager manager;

    private SectionAdapter pinnedSection;
    private RecyclerView.ViewHolder pinnedHolder;
    private boolean pinnedStale;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            update();
        }
    };

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            update();
        }
    };

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            dataChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            dataChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            dataChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            dataChanged();
        }
    };

    public SectionHeaderLayout(Context context) {
        super(context);
    }

    public SectionHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Follows the scrolling of recyclerView, whose adapter is manager.getAdapter(), and pins the
     * current section's header over it. The RecyclerView is normally a child of this layout.
     */
    public void attachTo(RecyclerView recyclerView, SectionDataManager manager) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
            this.recyclerView.removeOnLayoutChangeListener(layoutListener);
        }
        if (this.manager != null) {
            this.manager.getAdapter().unregisterAdapterDataObserver(dataObserver);
        }
        clearPinned();

        this.recyclerView = recyclerView;
        this.manager = manager;
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addOnLayoutChangeListener(layoutListener);
        manager.getAdapter().registerAdapterDataObserver(dataObserver);
        update();
    }

    private void dataChanged() {
        pinnedStale = true;
        // The rows move only at the next layout pass; the scroll listener follows it too.
        removeCallbacks(updateRunnable);
        post(updateRunnable);
    }

    private void update() {
        if (recyclerView == null || manager == null) {
            return;
        }
        if (isInLayout()) {
            // Adding or hiding the pinned header during a layout pass would ask for another one:
            // it waits for the pass to end.
            removeCallbacks(updateRunnable);
            post(updateRunnable);
            return;
        }
        int first = firstVisiblePosition();
        int sectionPos = manager.sectionAt(first);
        if (sectionPos < 0) {
            clearPinned();
            return;
        }
        SectionAdapter section = manager.getSection(sectionPos);
        if (!section.isHeaderPinned()) {
            clearPinned();
            return;
        }

        int listTop = listTop();
        int headerPos = manager.sectionStart(sectionPos);
        RecyclerView.ViewHolder headerRow = recyclerView.findViewHolderForAdapterPosition(headerPos);
        if (first == headerPos && headerRow != null
                && headerRow.itemView.getTop() >= recyclerView.getPaddingTop()) {
            // The section's own header row is fully visible at the top.
            if (pinnedHolder != null) {
                pinnedHolder.itemView.setVisibility(View.GONE);
            }
            return;
        }

        View pinned = pinnedView(section);
        pinned.setVisibility(View.VISIBLE);

        // The next section's header row pushes the pinned header up as it reaches it.
        int push = 0;
        int height = pinned.getHeight();
        if (height > 0 && sectionPos + 1 < manager.getSectionCount()
                && manager.getSection(sectionPos + 1).isHeaderVisible()) {
            RecyclerView.ViewHolder next =
                    recyclerView.findViewHolderForAdapterPosition(manager.sectionStart(sectionPos + 1));
            if (next != null) {
                int nextTop = next.itemView.getTop() - recyclerView.getPaddingTop();
                if (nextTop < height) {
                    push = nextTop - height;
                }
            }
        }
        pinned.setTranslationY(listTop + push);
    }

    /** The pinned copy of a section's header, created and bound when the section changes. */
    @SuppressWarnings("unchecked")
    private View pinnedView(SectionAdapter section) {
        if (pinnedHolder == null || pinnedSection != section) {
            clearPinned();
            pinnedSection = section;
            pinnedHolder = section.onCreateHeaderViewHolder(this);
            View view = pinnedHolder.itemView;
            // Taps on the pinned header must not reach the rows under it.
            view.setClickable(true);
            addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            pinnedStale = true;
        }
        if (pinnedStale) {
            section.onBindHeaderViewHolder(pinnedHolder);
            pinnedStale = false;
        }
        return pinnedHolder.itemView;
    }

    private void clearPinned() {
        if (pinnedHolder != null) {
            removeView(pinnedHolder.itemView);
        }
        pinnedHolder = null;
        pinnedSection = null;
    }

    /** Top of the list's content area, in this layout's coordinates. */
    private int listTop() {
        int top = recyclerView.getPaddingTop();
        View v = recyclerView;
        while (v != null && v != this) {
            top += v.getTop() - (v == recyclerView ? 0 : v.getScrollY());
            if (!(v.getParent() instanceof View)) {
                return recyclerView.getPaddingTop();
            }
            v = (View) v.getParent();
        }
        return v == this ? top : recyclerView.getPaddingTop();
    }

    /** Adapter position of the topmost row that is at least partly visible, or -1. */
    private int firstVisiblePosition() {
        int best = -1;
        int bestTop = Integer.MAX_VALUE;
        int limit = recyclerView.getPaddingTop();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getBottom() <= limit) {
                continue;
            }
            int pos = recyclerView.getChildAdapterPosition(child);
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }
            if (child.getTop() < bestTop) {
                bestTop = child.getTop();
                best = pos;
            }
        }
        return best;
    }
}
