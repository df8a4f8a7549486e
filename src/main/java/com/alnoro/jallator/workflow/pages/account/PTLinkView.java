/*
 * Springboard entry in the order list, shown only to logged-in users for whom
 * Price.showPTLinkInMyOrder and AccountManager.isNewToPT both hold, and collapsed otherwise.
 * isAvailable decides both the row height and whether the container is visible, while the
 * subtitle, new badge and item view are always hidden.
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
import com.alnoro.jallator.workflow.pages.home.view.PTSpringboardView;
import com.zalrolix.fpfr.R;

public class PTLinkView extends PTSpringboardView {

    public PTLinkView(ViewGroup parent, View item) {
        super(parent, item);
    }

    @Override
    public boolean isAvailable() {
        // All three checks must hold; any false one hides the entry.
        if ( Price.showPTLinkInMyOrder()&& AccountManager.hasLogin() && AccountManager.isNewToPT()) {
            return  true;
        }
        return false;
    }

    @Override
    public void updateLayout() {
        if (container != null  && isAvailable()== true ) {
            Resources res = PurpleRainApp.getLastInstance().getResources();
            // getDimension returns pixels as a float, truncated to int; the height is set only
            // while the entry is available.
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)res.getDimension(R.dimen.dp_54)));
        }
    }

    @Override
    public void updateContainerVisibility() {
        if (container == null) return;
        if(isAvailable() == false) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void updateSubtitle() {
        if (container == null) return;
        TextView subtitleText = (TextView) container.findViewById(R.id.TextView_sub_title);
        if(subtitleText == null) {return;}

        // Hidden whenever the subtitle view exists, regardless of its text.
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
