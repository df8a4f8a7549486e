/*
 * Adapts the home-screen gift springboard entry for the account page by overriding the parent's
 * update hooks. The row is shown only while canShowGift holds, and it is sized to full width and
 * the dp_54 height. Its new badge, notice icon and subtitle are always hidden.
 */
package com.alnoro.jallator.workflow.pages.account

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.jallator.LocaleUtils
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.info.AccountManager
import com.alnoro.jallator.info.Price
import com.zalrolix.fpfr.R

class GiftSpringboardItem(
    sbView: ViewGroup,
    iconNotice: View?
) : com.alnoro.jallator.workflow.pages.home.view.GiftSpringboardItem(sbView, iconNotice) {

    /**
     * Leaves the layout params untouched when the gift entry is not shown; otherwise it fixes the
     * container to full width and the dp_54 dimension, truncated to whole pixels.
     */
    override fun updateLayout() {
        if (!canShowGift()) {
            return
        }
        val lastInstance = PurpleRainApp.getLastInstance()
        val r = lastInstance.resources
        container?.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            r.getDimension(R.dimen.dp_54).toInt()
        )
    }

    override fun updateNewBadge() {
        if (container != null) {
            val badge = container?.findViewById<View>(R.id.TextView_springboard_new) as View
            badge.visibility = View.GONE
        }
    }

    override fun updateItemVisibility() {
        if (noticeIcon != null) {
            noticeIcon?.visibility = View.GONE
        }
    }

    /**
     * Visibility follows canShowGift on every call, so a user who stops qualifying has the
     * container hidden again.
     */
    override fun updateContainerVisibility() {
        if (!canShowGift()) {
            if (container != null) {
                container?.visibility = View.GONE
            }
            return
        }
        if (container != null) {
            container?.visibility = View.VISIBLE
        }
    }

    override fun updateSubtitle() {
        if (container != null) {
            val subTitleTv =
                container?.findViewById<TextView>(R.id.TextView_sub_title) ?: return
            subTitleTv.visibility = View.GONE
        }
    }

    /**
     * All four checks must pass; for example, a logged-in US user who is no longer new to gifts
     * gets false.
     */
    override fun canShowGift(): Boolean {
        return Price.showGiftLinkInMyOrder() && LocaleUtils.isUS() && AccountManager.hasLogin() && AccountManager.isNewToGift()
    }
}
