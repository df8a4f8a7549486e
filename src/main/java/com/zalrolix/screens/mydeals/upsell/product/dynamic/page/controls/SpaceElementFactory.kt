/*
 * Makes an empty Space cell with full width and a fixed height of 28dp.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils

class SpaceElementFactory(properties: PageCell.Properties): PageCell(properties) {
    lateinit var spaceView: Space

    override fun createView(payload: Any?, container: LinearLayout?): View {
        spaceView = Space(fragment.requireActivity())
        // Runs the onShow hook once spaceView exists.
        onShow()
        return spaceView
    }

    override fun createLayoutParams(): LinearLayout.LayoutParams {
        // dp2px converts 28dp into pixels for the current device.
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(28f))
    }
}
