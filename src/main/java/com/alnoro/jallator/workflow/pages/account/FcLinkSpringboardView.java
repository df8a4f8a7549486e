/*
 * Controls a drawer entry whose container is shown only when four checks pass: the FC link pricing
 * flag is on, the locale is UK, the user is logged in and the user is new to FC. While the
 * container exists, its subtitle and new badge are hidden. Its item view is hidden in both login
 * states, and the full-width layout is applied only while the entry is available.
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
import com.alnoro.jallator.workflow.pages.home.view.FcDrawerItem;
import com.zalrolix.fpfr.R;

public class FcLinkSpringboardView extends FcDrawerItem {
    public FcLinkSpringboardView(ViewGroup container, View item) {
        super(container, item);
    }

    @Override
    public void updateContainerVisibility() {
        // Visibility is recomputed from isAvailable on each call, so it reflects login or locale
        // changes only when called again.
        if (this.container != null) {
            if (!isAvailable()) {
                this.container.setVisibility(View.GONE);
            } else {
                this.container.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void updateSubtitle() {
        // A container whose layout has no subtitle view is skipped.
        if (this.container != null && ((TextView) this.container.findViewById(R.id.TextView_sub_title)) != null) {
            ((TextView) this.container.findViewById(R.id.TextView_sub_title)).setVisibility(View.GONE);
        }
    }

    @Override
    public void updateNewBadge() {
        if (this.container != null) {
            // Unlike the subtitle, the badge view is not null-checked, so the container's layout
            // must contain it.
            this.container.findViewById(R.id.TextView_springboard_new).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isAvailable() {
        // The && short-circuits: later checks run only when the earlier ones are true.
        return Price.showFCLinkInMyOrder() && LocaleUtils.isUK() && AccountManager.hasLogin() && AccountManager.isNewToFC();
    }

    @Override
    public void updateItemVisibility() {
        if (this.item != null) {
            if (!AccountManager.hasLogin()) {
                this.item.setVisibility(View.GONE);
            } else {
                this.item.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateLayout() {
        // Full width and a fixed dp_54 height. The params are LinearLayout
        // ones, so the container's parent is expected to be a LinearLayout.
        if (this.container != null && isAvailable()) {
            Resources r = PurpleRainApp.getLastInstance().getResources();
            this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) r.getDimension(R.dimen.dp_54)));
        }
    }
}
