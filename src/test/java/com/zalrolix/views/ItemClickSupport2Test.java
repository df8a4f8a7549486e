/*
 * Checks that ItemClickSupport2.addTo gives back the same support object when called twice on one
 * RecyclerView, and that a click on a row reports that row's position to the listener, in click
 * order.
 */
package com.zalrolix.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemClickSupport2Test {

    @Test
    public void oneSupportPerListAndClicksReportTheRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        ItemClickSupport2 support = ItemClickSupport2.addTo(recyclerView);
        assertSame(support, ItemClickSupport2.addTo(recyclerView));

        List<Integer> clicked = new ArrayList<>();
        support.setOnItemClickListener((list, position, v) -> clicked.add(position));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // Rows are 40 px high in a list 400 px high, so all three rows are laid out and
                // each child's index equals its position.
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(100, 400));
        // Measuring and laying out by hand creates the rows at once, without waiting for a frame.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 100, 400);

        recyclerView.getChildAt(2).performClick();
        recyclerView.getChildAt(0).performClick();
        // Clicking the third row and then the first reports 2 and then 0.
        assertEquals(List.of(2, 0), clicked);
    }
}
