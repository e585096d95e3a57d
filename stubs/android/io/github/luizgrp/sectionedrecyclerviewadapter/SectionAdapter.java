// Stand-in for the section list library, which no registry serves: one section's view of the
// adapter, turning its own positions into the adapter's.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionAdapter {
    private final SectionedRecyclerViewAdapter adapter;
    private final Section section;

    SectionAdapter(SectionedRecyclerViewAdapter adapter, Section section) {
        this.adapter = adapter;
        this.section = section;
    }

    /** The adapter position of the section's header. */
    public int getSectionPosition() {
        return adapter.getSectionPosition(section);
    }

    /** position is the removed item's index within the section. */
    public void notifyItemRemoved(int position) {
        adapter.notifyItemRemoved(getSectionPosition() + 1 + position);
    }
}
