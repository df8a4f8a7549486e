/*
 * Springboard entry in the order list, shown only to logged-in users for whom
 * Price.showPBLinkInMyOrder and AccountManager.isNewToPB both hold, and collapsed otherwise.
 * isAvailable gates both the row height and the container visibility, and each update method
 * returns early when its view is null.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.workflow.pages.home.view.PBSpringboardView;
import com.zalrolix.fpfr.R;

public class PBLinkView extends PBSpringboardView {

    public PBLinkView(ViewGroup parent, View item) {
        super(parent, item);
    }

    @Override
    public boolean isAvailable() {
        // All three checks must hold; any false one hides the entry.
        if (Price.showPBLinkInMyOrder() && AccountManager.hasLogin() && AccountManager.isNewToPB()) {
            return true;
        }
        return false;
    }

    @Override
    public void updateLayout() {
        if (container != null && isAvailable() == true) {
            Resources res = PurpleRainApp.getLastInstance().getResources();
            // getDimension returns pixels as a float, truncated to int for the fixed row height.
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) res.getDimension(R.dimen.dp_54)));
        }
    }

    @Override
    public void updateContainerVisibility() {
        if (container == null) return;
        if (isAvailable() == false) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateSubtitle() {
        if (container == null) return;
        TextView subtitleText = (TextView) container.findViewById(R.id.TextView_sub_title);
        if (subtitleText == null) {
            return;
        }
        // The subtitle is always hidden for this entry.
        subtitleText.setVisibility(View.GONE);
    }

    @Override
    public void updateNewBadge() {
        if (container == null) return;
        container.findViewById(R.id.TextView_springboard_new).setVisibility(View.GONE);
    }

    @Override
    public void updateItemVisibility() {
        if (item == null) return;
        // The item view is hidden unconditionally, even when the container is visible.
        item.setVisibility(View.GONE);
    }
}
