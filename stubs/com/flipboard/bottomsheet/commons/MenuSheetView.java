// Stand-in for flipboard bottomsheet commons (com.flipboard:bottomsheet-commons): not served here.
// Lists the menu's items under the title, one row each, in LIST and GRID mode alike: a white sheet,
// each row a touch-sized band of the item background colour with white text, apart by a thin line.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Builds a title row and then one clickable row per inflated menu item, each row passing its item
 * to the listener.
 */
public class MenuSheetView extends LinearLayout {

    public enum MenuType {
        LIST,
        GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final MenuBuilder menu;
    private final OnMenuItemClickListener listener;
    private int itemBackgroundColor;

    /**
     * menuType is ignored here; the library lays GRID menus out as a grid of icons and titles.
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        this.listener = listener;
        menu = new MenuBuilder(context);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(0xFF616161);
        titleView.setPadding(dp(16), dp(12), dp(16), dp(12));
        addView(titleView);
    }

    public Menu getMenu() {
        return menu;
    }

    public void inflateMenu(int menuRes) {
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setBackgroundColor(itemBackgroundColor);
            row.setTextColor(Color.WHITE);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(1);
            addView(row, params);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setMenuItemBackgroundColor(int color) {
        itemBackgroundColor = color;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(color);
        }
    }
}
