/*
 * Controls a drawer entry whose container is shown only when four checks pass: the ink link
 * pricing flag is on, the locale is US, the user is logged in and the user is new to ink orders.
 * While the container exists, its subtitle and new badge are hidden. Its item view is always
 * hidden, and the full-width layout is applied only while the entry is available.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.workflow.pages.home.view.InkDrawerItem;
import com.zalrolix.fpfr.R;

public class InkLinkSpringboardView extends InkDrawerItem {
    public InkLinkSpringboardView(ViewGroup container, View item) {
        super(container, item);
    }

    @Override
    public void updateSubtitle() {
        if (this.container != null && ((TextView) this.container.findViewById(R.id.TextView_sub_title)) != null) {
            ((TextView) this.container.findViewById(R.id.TextView_sub_title)).setVisibility(View.GONE);
        }
    }

    @Override
    public void updateNewBadge() {
        // The badge view is not null-checked, so the container's layout must contain it.
        if (this.container != null) {
            this.container.findViewById(R.id.TextView_springboard_new).setVisibility(View.GONE);
        }
    }

    @Override
    public void updateContainerVisibility() {
        if (this.container != null) {
            if (!isAvailable()) {
                this.container.setVisibility(View.GONE);
            } else {
                this.container.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // The && short-circuits: later checks run only when the earlier ones are true.
        return Price.showInkLinkInMyOrder() && LocaleUtils.isUS() && AccountManager.hasLogin() && AccountManager.isNewToInkMyOrders();
    }

    @Override
    public void updateItemVisibility() {
        if (this.item != null) {
            // Hidden unconditionally; only the container is ever shown.
            this.item.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateLayout() {
        // Applied only while available. The height is the dp_54 dimension in pixels, truncated to
        // an int, and LinearLayout params tie the container to a LinearLayout parent.
        if (this.container != null && isAvailable()) {
            Resources r = PurpleRainApp.getLastInstance().getResources();
            this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) r.getDimension(R.dimen.dp_54)));
        }
    }
}
