package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list with a header view pinned above it. While the list scrolls, the listener is told
 * which group is at the top, so the pinned header can show that group.
 */
public class StickyListViewHeader extends ExpandableListView {

    public interface OnHeaderUpdateListener {
        void updateHeader(int firstVisibleItem);
    }

    public OnHeaderUpdateListener headerUpdateListener;
    private View stickyHeaderView;

    public StickyListViewHeader(Context context) {
        this(context, null);
    }

    public StickyListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickyHeader(firstVisibleItem);
            }
        });
    }

    public void setStickyHeaderView(View headerView) {
        stickyHeaderView = headerView;
    }

    /**
     * Shows the adapter's data with every group expanded.
     */
    public void setListsData(ExpandableListAdapter adapter) {
        if (getExpandableListAdapter() != adapter) {
            setAdapter(adapter);
        }
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    private void updateStickyHeader(int firstVisibleItem) {
        if (stickyHeaderView == null) {
            return;
        }
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int group = getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));
        // The footer and an empty list have no group: the header is hidden then.
        if (adapter == null || group < 0 || group >= adapter.getGroupCount()) {
            stickyHeaderView.setVisibility(View.GONE);
            return;
        }
        stickyHeaderView.setVisibility(View.VISIBLE);
        if (headerUpdateListener != null) {
            headerUpdateListener.updateHeader(group);
        }
    }
}
