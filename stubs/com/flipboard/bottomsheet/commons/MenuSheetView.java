// Stand-in for flipboard bottomsheet commons (com.flipboard:bottomsheet-commons): not served here.
// Lists the menu's items under the title, one row each, in LIST and GRID mode alike.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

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

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        menu = new MenuBuilder(context);
        TextView titleView = new TextView(context);
        titleView.setText(title);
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
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    public void setMenuItemBackgroundColor(int color) {
        itemBackgroundColor = color;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(color);
        }
    }
}
