/*
 * Wraps a RecyclerView in a FrameLayout with a vertical StaggeredGridLayoutManager. The layout
 * starts at one column until setColumns changes the span count on that same manager; setAdapter
 * only passes the adapter through.
 */
package com.zalrolix.views;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A RecyclerView laid out in vertical staggered columns.
 */
public class StaggeredRecyclerViewContainer extends FrameLayout {
    private final RecyclerView recyclerView;
    private final StaggeredGridLayoutManager layoutManager;

    public StaggeredRecyclerViewContainer(Context context) {
        super(context);
        recyclerView = new RecyclerView(context);
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fewer than one column counts as one.
     */
    public void setColumns(int columns) {
        // Clamping turns 0 or -3 into a single column.
        layoutManager.setSpanCount(Math.max(1, columns));
    }
}
