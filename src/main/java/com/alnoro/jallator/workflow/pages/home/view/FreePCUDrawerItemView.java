/*
 * Inflates the shared drawer row layout into itself and hides its notice. bind then fills the row
 * from one Price.DrawerItem: the id goes into the view's tag, the text and an optional colour go
 * to the label, and ImageLoader loads the icon into the image view.
 */
package com.alnoro.jallator.workflow.pages.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.jallator.info.Price;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fpfr.R;

/**
 * Drawer row of the free PCU offer: the item's icon and text, in the item's text colour.
 */
public class FreePCUDrawerItemView extends FrameLayout {

    private final ImageView iconView;
    private final TextView textView;

    public FreePCUDrawerItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.drawer_item, this, true);
        iconView = findViewById(R.id.menu_icon);
        textView = findViewById(R.id.menu_text);
        findViewById(R.id.menu_notice).setVisibility(View.GONE);
    }

    public void bind(Price.DrawerItem item) {
        // The tag holds the item id, so code given only this view can get the id back with getTag.
        setTag(item.getId());
        textView.setText(item.getText());
        // A null or empty colour string keeps whatever colour the label already has, so a reused
        // row keeps its earlier colour.
        if (!TextUtils.isEmpty(item.getTextColor())) {
            textView.setTextColor(DeviceUtils.colorWithHexString(item.getTextColor()));
        }
        ImageLoader.getInstance().loadImage(item.getIcon_url_new(), iconView, null);
    }
}
