/*
 * Builds a caption menu on demand and docks it at the bottom of the host's content view: show
 * creates a white column holding a WDCaptionMenuTabView over a fixed-height panel. Tab taps and
 * selectTab rebuild that panel as either colour swatches or alignment buttons, and each pick goes
 * to the CaptionMenuCallback. The selected tab and colour live in the manager, survive dismiss and
 * shape the next show, while the showing flag keeps show and dismiss from running twice.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The caption menu at the bottom of the screen: a tab bar over a panel, the colour tab showing the
 * template's colours and the alignment tab left, centre and right. Picks go to the callback.
 */
public class WDCaptionMenuManager {
    /**
     * Panel indices passed to showPanel; they match tab positions only when colour is enabled,
     * since otherwise the single tab at position 0 is Align.
     */
    public static final int TAB_COLOR = 0;
    public static final int TAB_ALIGN = 1;

    private final Activity activity;
    private final int[] colors;
    private final CaptionMenuCallback callback;
    private final boolean colorEnabled;
    private final List<Object> captionItems = new ArrayList<>();
    private int tabAnimDelayMillis;
    /**
     * Holds "#RRGGBB" when set by a swatch; show fills it from the callback only while it is still
     * null.
     */
    private String selectedColor;
    private int selectedTab = TAB_COLOR;
    private LinearLayout root;
    private FrameLayout panel;
    private boolean showing;

    /**
     * The flags after the callback say whether the colour, font, style and alignment extras are
     * offered; this menu offers colour when the first is set, and alignment always.
     */
    public WDCaptionMenuManager(Activity activity, int[] colors, CaptionMenuCallback callback,
                                boolean colorEnabled, boolean fontEnabled, boolean styleEnabled, boolean extraEnabled) {
        this.activity = activity;
        // A null palette becomes empty, so the colour panel then shows no swatches instead of
        // failing in showPanel.
        this.colors = colors != null ? colors : new int[0];
        this.callback = callback;
        this.colorEnabled = colorEnabled;
    }

    public void setTabAnimDelayMillis(int millis) {
        this.tabAnimDelayMillis = millis;
    }

    public void setCaptionItems(List<?> items) {
        captionItems.clear();
        if (items != null) {
            captionItems.addAll(items);
        }
    }

    public List<Object> getCaptionItems() {
        return captionItems;
    }

    public void setSelectedColor(String color) {
        this.selectedColor = color;
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Converts dp to pixels by the screen density and truncates; at density 2.0, dp(40) gives 80.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Adds the menu to the bottom of the activity's content and tells the callback it opened.
     */
    public void show(FragmentActivity host, boolean animate, View anchor) {
        // Returns while open so repeated calls never stack a second menu on the content view.
        if (showing || host == null) {
            return;
        }
        ViewGroup content = host.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        WDCaptionMenuTabView tabs = new WDCaptionMenuTabView(host, colorEnabled
                ? new String[]{"Color", "Align"} : new String[]{"Align"});
        panel = new FrameLayout(host);
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(WDCaptionMenuTabView.TAB_HEIGHT)));
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(WDCaptionMenuTabView.PANEL_HEIGHT)));
        // Maps tab positions to panels: with colour off the only tab, position 0, must open
        // TAB_ALIGN rather than the colour panel.
        tabs.setOnTabSelectedListener(index -> showPanel(colorEnabled ? index : TAB_ALIGN));
        // Bottom gravity in these FrameLayout params docks the menu along the bottom of the
        // content view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(root, lp);
        showing = true;
        // Reopens the tab chosen before, which dismiss does not reset; with colour off it opens
        // alignment.
        showPanel(colorEnabled ? selectedTab : TAB_ALIGN);
        if (callback != null) {
            // Reads the caption's colour only while no colour is held, so an earlier swatch pick
            // or setSelectedColor value survives reopening.
            if (selectedColor == null) {
                selectedColor = callback.getCaptionColor();
            }
            callback.onCaptionMenuOpened();
        }
    }

    /**
     * Shows the tab's panel; the tab argument is the tab view when known.
     */
    public void selectTab(View tab, int index) {
        // Stored even while closed, so the next show opens this tab.
        selectedTab = index;
        if (showing) {
            showPanel(index);
        }
    }

    private void showPanel(int index) {
        // After dismiss the panel is null, so a late tab callback does nothing.
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The colour panel appears only for TAB_COLOR with colour enabled; any other index, even
        // an unknown one, shows alignment.
        if (index == TAB_COLOR && colorEnabled) {
            for (final int color : colors) {
                View swatch = new View(activity);
                swatch.setBackgroundColor(color);
                // Masks off the alpha byte and formats six hex digits, so 0xFF3366CC, a negative
                // int, becomes "#3366CC".
                final String hex = String.format(Locale.US, "#%06X", 0xFFFFFF & color);
                swatch.setOnClickListener(v -> {
                    selectedColor = hex;
                    if (callback != null) {
                        callback.onColorChanged(hex);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
                lp.setMargins(dp(4), dp(8), dp(4), dp(8));
                row.addView(swatch, lp);
            }
        } else {
            for (final MDBaseCaption.Alignment align : MDBaseCaption.Alignment.values()) {
                TextView button = new TextView(activity);
                button.setText(align.getValue());
                button.setGravity(Gravity.CENTER);
                button.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.onAlignChanged(align);
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
        panel.addView(row);
    }

    /**
     * Takes the menu off the screen and tells the callback it closed.
     */
    public void dismiss(boolean animate) {
        if (!showing) {
            return;
        }
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        // Clearing these lets the next show build a fresh menu and makes showPanel a no-op in
        // between.
        root = null;
        panel = null;
        showing = false;
        if (callback != null) {
            callback.onCaptionMenuClosed();
        }
    }
}
