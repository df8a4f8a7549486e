/*
 * Hands out one shared factory whose create builds a JournalView and binds it at once, so callers
 * receive a view already tied to the item, template, given size, options and refresh callback.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.view;

import android.content.Context;

import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;

/**
 * Builds a JournalView bound to an item and a template at the given size.
 */
public class JournalViewFactory {
    private static final JournalViewFactory instance = new JournalViewFactory();

    public static JournalViewFactory getInstance() {
        return instance;
    }

    public JournalView create(Context context, JournalItem item, JournalTemplate template, int width, int height, JournalView.ViewOptions options, JournalView.JournalRefreshCallback cb) {
        JournalView view = new JournalView(context);
        view.bind(context, item, template, width, height, options, cb);
        return view;
    }
}
