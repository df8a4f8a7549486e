/*
 * Builds and swaps the single control shown inside a dynamic page's control layout, and binds the
 * "no thanks" text and the banner. applyControl asks PageElementFactory for a cell, then replaces
 * the layout's children with that cell's view and layout params. showCurrentControl and
 * hideCurrentControl forward to the last cell built, so they do nothing until applyControl has run
 * once. That cell lives in a field of this singleton object, so it is shared by every fragment
 * that calls in.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

object DynamicControlsManager {

    private var previousCell: PageCell? = null

    lateinit var dynamicControlLayoutFac: PageCell

    fun applyControl(

        fragment : DynamicFragment,
        uiCell : UpsellScreenConfig,
        dynamicControlLayout : LinearLayout,
        payLoad : Any?
    ) {

        // The field is overwritten before the comparison below, so later show and hide calls
        // target this new cell even when the method returns early.
        dynamicControlLayoutFac = PageElementFactory.createElement(fragment, uiCell)

        if(previousCell == dynamicControlLayoutFac) return

        // Clears the earlier control so the layout holds only the new cell's view.
        dynamicControlLayout.removeAllViews()

        val uiElement = dynamicControlLayoutFac.createView(payLoad, dynamicControlLayout)

        // Layout params come from the same cell, so each cell type decides its own size inside the
        // layout.
        dynamicControlLayout.addView(uiElement, dynamicControlLayoutFac.createLayoutParams())

    }

    fun showCurrentControl(fragment : DynamicFragment){

        // Reading a lateinit field before applyControl has assigned it would throw, so the check
        // makes early calls a no-op.
        if (::dynamicControlLayoutFac.isInitialized) {
            dynamicControlLayoutFac.onShow()
        }

    }

    fun hideCurrentControl(){

        if (::dynamicControlLayoutFac.isInitialized) {
            dynamicControlLayoutFac.onHide()
        }

    }

    fun bindBottomText(
        fragment: DynamicFragment,
        uiCell: UpsellScreenConfig,
        bottomTextView: TextView
    ) {
        if (uiCell.noThanks.show) {

            val listener = ClickListenerFactory.createClickListener(1, fragment)
            bottomTextView.visibility = View.VISIBLE
            bottomTextView.setTextColor(DeviceUtils.colorWithHexString(uiCell.noThanks.color))
            bottomTextView.text = uiCell.noThanks.text

            // Assigning flags replaces every paint flag, anti-aliasing included, which is why the
            // next line turns anti-aliasing back on.
            bottomTextView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            bottomTextView.paint.isAntiAlias = true
            bottomTextView.setOnClickListener(listener)

        } else {

            // INVISIBLE keeps the text's space in the layout, unlike the GONE used for the banner
            // below.
            bottomTextView.visibility = View.INVISIBLE

        }

    }

    fun bindBanner(
        fragment: DynamicFragment,
        uiCell: UpsellScreenConfig,
        productInfo: MyDealsUpsellManager.UpsellItem,
        bannerLayout: LinearLayout
    ) {

        if (!uiCell.banner.show) {

            bannerLayout.visibility = View.GONE
            // The fragment is told when the banner is hidden so it can react; nothing is built in
            // that case.
            fragment.onBannerHidden()

        } else {

            bannerLayout.visibility = View.VISIBLE

            // bannerLayout itself is not passed on; the new page gets only the fragment, uiCell
            // and productInfo.
            PageFactory().createPage(fragment).createView(fragment, uiCell, productInfo)

        }

    }

}
