/*
 * Supplies an empty TextView, built on the fragment's upsellActivity, as this cell's view; the
 * payload and layout arguments are ignored.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A plain TextView control without content.
 */
class ActivityTextCell(
    properties: PageCell.Properties,
) : PageCell(properties) {

    override fun createView(payload: Any?, layout: LinearLayout?): View {

        return TextView(fragment.upsellActivity)

    }

}
