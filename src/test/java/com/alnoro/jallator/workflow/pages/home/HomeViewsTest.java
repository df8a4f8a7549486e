/*
 * Robolectric tests for several home-page views and helpers: a sticky group header over an
 * expandable list, a sliding drawer measured to its content, a background image scaled to the
 * width and pinned to the top, the scroll-progress states of ControlBehavior, and an exit
 * interpolator. Each view test builds a bare Activity for a context and runs measure and layout by
 * hand through the layout helper. It then reads measured sizes, the image matrix or the recorded
 * listener calls. ControlBehavior needs no context, so it is built with nulls and driven only
 * through its setters.
 */
package com.alnoro.jallator.workflow.pages.home;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnoro.jallator.workflow.pages.fpyw.ExitInterpolator;
import com.alnoro.jallator.workflow.pages.home.combine.ControlBehavior;
import com.alnoro.jallator.workflow.pages.home.view.ScaleWidthAndClipTopImageView;
import com.alnoro.jallator.workflow.pages.home.view.WrapHeightSlidingDrawer;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeViewsTest {

    /**
     * Fixed-shape adapter with two groups of three children, every row a 100 px TextView, so row
     * positions are predictable; the test expects eight rows, which means both groups are shown
     * expanded.
     */
    private static class OrdersAdapter extends BaseExpandableListAdapter {
        @Override public int getGroupCount() { return 2; }
        @Override public int getChildrenCount(int groupPosition) { return 3; }
        @Override public Object getGroup(int groupPosition) { return groupPosition; }
        @Override public Object getChild(int groupPosition, int childPosition) { return childPosition; }
        @Override public long getGroupId(int groupPosition) { return groupPosition; }
        @Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }
        @Override public boolean hasStableIds() { return true; }
        @Override public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Ignores convertView and builds a new row on each call; with a 100 px row height, a
            // 300 px tall list shows three rows at once.
            TextView view = new TextView(parent.getContext());
            view.setText("order " + groupPosition);
            view.setHeight(100);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setHeight(100);
            return view;
        }
    }

    /**
     * Measures with EXACTLY specs and lays the view out at the origin, in place of the layout pass
     * a parent window would give; a view built in code gets no size until this runs.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void stickyHeaderFollowsTheGroupAtTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StickyListViewHeader list = new StickyListViewHeader(activity);
        View header = new FrameLayout(activity);
        // The header starts GONE, so the VISIBLE check later proves the list itself shows it once
        // it has data and a layout.
        header.setVisibility(View.GONE);
        List<Integer> updates = new ArrayList<>();
        // Collects every group position the list reports for the header; the last entry is the
        // group now pinned at the top.
        list.headerUpdateListener = updates::add;
        list.setStickyHeaderView(header);
        OrdersAdapter adapter = new OrdersAdapter();

        list.setListsData(adapter);
        layout(list, 400, 300);

        // Two group rows plus three children each gives 2 + 6 = 8.
        assertEquals(8, list.getCount());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(Integer.valueOf(0), updates.get(updates.size() - 1));

        // Row 4 is the second group's header (group 0, its 3 orders, then group 1).
        list.setSelection(4);
        // setSelection only takes effect on the next layout pass, so the list is laid out again
        // before the last update is read.
        layout(list, 400, 300);
        assertEquals(Integer.valueOf(1), updates.get(updates.size() - 1));
    }

    @Test
    public void appTrayDrawerIsOnlyAsTallAsItsContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View tray = activity.getLayoutInflater().inflate(R.layout.view_app_tray, null);
        WrapHeightSlidingDrawer drawer = tray.findViewById(R.id.view_appTray);

        // The width is fixed at 480 px, but AT_MOST 2000 lets the drawer choose a smaller height;
        // it is expected to take the handle's height plus the content's.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));

        int expected = drawer.getHandle().getMeasuredHeight() + drawer.getContent().getMeasuredHeight();
        assertEquals(expected, drawer.getMeasuredHeight());
        // Shows the drawer did not simply take the offered maximum.
        assertEquals(true, drawer.getMeasuredHeight() < 2000);
    }

    @Test
    public void homeBackgroundFillsTheWidthFromTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScaleWidthAndClipTopImageView image = new ScaleWidthAndClipTopImageView(activity, null);
        // A plain ColorDrawable has no intrinsic size, so this subclass gives a 40 x 80 picture
        // for the matrix to be computed from.
        android.graphics.drawable.ColorDrawable picture = new android.graphics.drawable.ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 40; }
            @Override public int getIntrinsicHeight() { return 80; }
        };
        image.setImageDrawable(picture);

        layout(image, 400, 300);

        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // Scale is view width over picture width, 400 / 40 = 10, on both axes to keep the aspect
        // ratio; the scaled picture is 800 px tall in a 300 px view, and a zero Y translation
        // keeps its top while the bottom is clipped.
        assertEquals(10f, values[android.graphics.Matrix.MSCALE_X], 0.001f);
        assertEquals(10f, values[android.graphics.Matrix.MSCALE_Y], 0.001f);
        assertEquals(0f, values[android.graphics.Matrix.MTRANS_Y], 0.001f);
    }

    @Test
    public void combineHeaderStateFollowsTheScrollProgress() {
        ControlBehavior behavior = new ControlBehavior(null, null);
        assertEquals(ControlBehavior.STATE_INIT, behavior.getState());

        // Observed mapping: 0.1 gives COLLAPSED, 0.2 HALF, 0.7 EXPANDED and 0.9 SHRINK; the exact
        // boundaries between these states are not pinned down here.
        behavior.setProgress(0.1f);
        assertEquals(ControlBehavior.STATE_COLLAPSED, behavior.getState());
        behavior.setProgress(0.2f);
        assertEquals(ControlBehavior.STATE_HALF, behavior.getState());
        behavior.setProgress(0.7f);
        assertEquals(ControlBehavior.STATE_EXPANDED, behavior.getState());
        behavior.setProgress(0.9f);
        assertEquals(ControlBehavior.STATE_SHRINK, behavior.getState());
    }

    @Test
    public void combineAnimationEndTellsTheListenerAndShrinks() {
        ControlBehavior behavior = new ControlBehavior(null, null);
        List<String> events = new ArrayList<>();
        behavior.setListener(() -> events.add("moved"));

        // The listener is called during finishAnimation itself, but SHRINK is only checked after
        // 200 ms of main-looper time, so the state change comes from posted work.
        behavior.finishAnimation();
        assertEquals(1, events.size());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(ControlBehavior.STATE_SHRINK, behavior.getState());
    }

    @Test
    public void fpywExitPlaysTheEntranceBackwards() {
        ExitInterpolator interpolator = new ExitInterpolator();

        // 0 maps to 1, 0.75 to 0.25 and 1 to 0, which is 1 minus the input, compared with no
        // tolerance.
        assertEquals(1f, interpolator.getInterpolation(0f), 0f);
        assertEquals(0.25f, interpolator.getInterpolation(0.75f), 0f);
        assertEquals(0f, interpolator.getInterpolation(1f), 0f);
    }
}
