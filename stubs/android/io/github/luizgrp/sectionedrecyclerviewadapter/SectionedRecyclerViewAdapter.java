// Stand-in for the section list library, which no registry serves: a RecyclerView adapter showing
// its sections one after another, each as a header row and its item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Section> sections = new ArrayList<>();
    /** Each section ever added owns two view types: 2n for its header, 2n + 1 for its items. */
    private final List<Section> typeOwners = new ArrayList<>();
    /**
     * The library reserves six view types per section, adding footer, loading, failed and empty
     * rows; this stub uses two.
     */
    private final Map<Section, Integer> firstViewType = new IdentityHashMap<>();

    public void addSection(Section section) {
        sections.add(section);
        if (!firstViewType.containsKey(section)) {
            firstViewType.put(section, typeOwners.size() * 2);
            typeOwners.add(section);
        }
    }

    public void removeSection(Section section) {
        sections.remove(section);
    }

    public void removeAllSections() {
        sections.clear();
    }

    public SectionAdapter getAdapterForSection(Section section) {
        return new SectionAdapter(this, section);
    }

    int getSectionPosition(Section section) {
        int position = 0;
        for (Section each : sections) {
            if (each == section) {
                return position;
            }
            position += each.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section is not in this adapter");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Every section counts here, while the library skips sections that are not visible.
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    /** The section that shows the row at this adapter position. */
    private Section sectionAt(int position) {
        int start = 0;
        for (Section section : sections) {
            start += section.getSectionItemsTotal();
            if (position < start) {
                return section;
            }
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public int getItemViewType(int position) {
        Section section = sectionAt(position);
        return firstViewType.get(section) + (position == getSectionPosition(section) ? 0 : 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = typeOwners.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(header ? section.headerResourceId : section.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        int offset = position - getSectionPosition(section);
        // Offset 0 is always a header here, while the library gives no header row to a section
        // built without a header layout.
        if (offset == 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, offset - 1);
        }
    }
}
