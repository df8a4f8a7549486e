package com.zalrolix.common;

import android.view.Menu;
import android.view.MenuItem;

import com.zalrolix.mydeaslib.R;

/**
 * The one action of the my-deals screens' action bar.
 */
public final class CommonMenu {
    private CommonMenu() {
    }

    /**
     * Adds the action (id R.id.md_mydeals_menu_nothanks) with this title, and this icon unless it
     * is -1, always shown in the bar.
     */
    public static MenuItem CommonMenuCreation(Menu menu, int titleRes, int iconRes) {
        MenuItem item = menu.add(Menu.NONE, R.id.md_mydeals_menu_nothanks, Menu.NONE, titleRes);
        if (iconRes != -1) {
            item.setIcon(iconRes);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }
}
