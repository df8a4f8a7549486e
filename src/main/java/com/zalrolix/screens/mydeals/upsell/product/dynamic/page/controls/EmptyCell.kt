package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.widget.LinearLayout

/**
 * Stands in when the designer configuration shows no control: an empty view that takes no room
 * (a bare View would fill the bar and leave the design area no height).
 */
class EmptyCell(properties: PageCell.Properties) : PageCell(properties) {
    override fun createView(payload: Any?, layout: LinearLayout?): View =
        View(fragment.requireContext()).apply { visibility = View.GONE }
}
