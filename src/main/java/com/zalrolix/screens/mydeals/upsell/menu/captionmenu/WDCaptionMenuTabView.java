/*
 * Lays out one equal-width, centred text tab per title in a horizontal row; a tap selects that tab
 * and reports its position to the single listener.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab bar of the caption menu: one tab a panel (colour, alignment). Heights are in dp.
 */
public class WDCaptionMenuTabView extends LinearLayout {
    public static final int TAB_HEIGHT = 48;
    public static final int PANEL_HEIGHT = 56;

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private OnTabSelectedListener listener;

    public WDCaptionMenuTabView(Context context, String[] titles) {
        super(context);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> selectTab(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks only the child at index as selected and clears the others, then notifies the listener
     * even when index matches no child; with no listener only the selection state changes.
     */
    public void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }
}
