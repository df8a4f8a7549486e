/*
 * Drives one drawer row for the gift feature: it decides whether the row shows, sets its height
 * and subtitle, and toggles a "new" badge and a separate notice dot. The click flag, seen flag,
 * install state and free count are read once, when the object is built. Later calls use those
 * stored values until a new instance is made, except updateItemVisibility, which checks install
 * state again. Every update except updateItemVisibility first checks canShowGift, which needs the
 * Price drawer flag, a US or UK locale and a logged-in account. Subclasses can override it to
 * change that check for all of them.
 */
package com.alnoro.jallator.workflow.pages.home.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alnoro.jallator.LocaleUtils
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.info.AccountManager
import com.alnoro.jallator.info.Price
import com.alnoro.jallator.tools.PreferenceStore
import com.alnoro.wrenda.commonlibrary.tools.install.GiftInstallChecker
import com.zalrolix.fpfr.R

open class GiftSpringboardItem(val container: ViewGroup?, val noticeIcon: View?): DrawerItem {

    /**
     * Read once from the preference store, so a click made after this object is built is not seen
     * until a new instance exists.
     */
    private val isGiftClicked = PreferenceStore.instance().getBoolean("key_clicked_gift", false)
    /**
     * Install state stored at construction; updateLayout and updateNewBadge use this stored value,
     * not a fresh check.
     */
    private val isGiftInstalled = GiftInstallChecker.isGiftInstalled(PurpleRainApp.getLastInstance())
    private val isSeenInDrawer = PreferenceStore.instance().getBoolean("key_seen_in_drawer_gift", false)

    /**
     * Above zero, the subtitle is shown; at zero or below it is hidden.
     */
    private val freeCount = AccountManager.getAppFreeCount("fg")

    override fun updateSubtitle() {
        // Returning early leaves whatever visibility the subtitle already had.
        if (!canShowGift()) return
        container?.let { container ->
            container.findViewById<TextView>(R.id.TextView_sub_title)?.let { subtitleTextView ->
                if (freeCount > 0) subtitleTextView.visibility = View.VISIBLE
                else subtitleTextView.visibility = View.GONE

                // 更新文本
                subtitleTextView.text = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT)
            }
        }
    }

    open fun canShowGift(): Boolean = Price.showGiftLinkInDrawer() && (LocaleUtils.isUS() || LocaleUtils.isUK()) && AccountManager.hasLogin()

    override fun isAvailable(): Boolean = canShowGift()

    /**
     * The checks run in order and the first one that matches hides the dot. The dot shows only for
     * a logged-in user who has not bought, passes canShowGift, has not installed, whose row tag is
     * attached per Price, and who has neither clicked nor seen the item.
     */
    override fun updateItemVisibility() {
        if (!AccountManager.hasLogin()) {
            noticeIcon?.visibility = View.GONE
            return
        }
        if (AccountManager.isUserBuyOnGift()) {
            // 买过的用户,不显示
            noticeIcon?.visibility = View.GONE
            return
        }

        if (!canShowGift()) {
            noticeIcon?.visibility = View.GONE
            return
        }

        // With a null container this stays false, and the later flags decide.
        var hide_dot = false
        container?.let { container ->
            hide_dot = if (GiftInstallChecker.isGiftInstalled(container.context)) true else !Price.isDrawerItemAttached(container.tag.toString())
        }
        if (hide_dot) {
            noticeIcon?.visibility = View.GONE
            return
        }

        if (isGiftClicked) {
            // 点击了就移除
            noticeIcon?.visibility = View.GONE
            return
        }

        if (isSeenInDrawer) {
            noticeIcon?.visibility = View.GONE
            return
        }
        noticeIcon?.visibility = View.VISIBLE
    }

    override fun updateLayout() {
        if (!canShowGift()) return
        // Dimensions come from the application's resources, not from the container's context.
        val ctx = PurpleRainApp.getLastInstance()
        val res = ctx.resources
        // The row is 54dp only when the app is installed and freeCount <= 0, the case where
        // updateSubtitle hides the subtitle. Otherwise it is 70dp.
        if (isGiftInstalled) {
            if (freeCount > 0) container?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, res.getDimension(R.dimen.dp_70).toInt())
            else container?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, res.getDimension(R.dimen.dp_54).toInt())
        } else container?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, res.getDimension(R.dimen.dp_70).toInt())
    }

    override fun updateNewBadge() {
        if (!canShowGift()) return
        container?.let { container ->
            val newBadge = container.findViewById<View>(R.id.TextView_springboard_new)!!
            // Buying, install state and clicking each hide the badge; it shows only when none of
            // them applies.
            if (AccountManager.isUserBuyOnGift()) {
                newBadge.visibility = View.GONE
                return
            }
            if (isGiftInstalled) {
                newBadge.visibility = View.GONE
                return
            }
            if (isGiftClicked) {
                newBadge.visibility = View.GONE
                return
            }
            newBadge.visibility = View.VISIBLE
        }
    }

    override fun updateContainerVisibility() {
        // The row's own visibility depends only on canShowGift.
        if (!canShowGift()) {
            container?.visibility = View.GONE
            return
        }
        container?.visibility = View.VISIBLE
    }
}
