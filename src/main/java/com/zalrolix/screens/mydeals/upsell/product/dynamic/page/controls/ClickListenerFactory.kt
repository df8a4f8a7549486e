/*
 * Maps a target code to a click listener bound to the fragment; code 1 and every other code both
 * yield an UpsellButtonCell.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment

object ClickListenerFactory {
    fun createClickListener(target: Int, fragment: DynamicFragment): FragmentClickListener {
        when (target) {
            1 -> return UpsellButtonCell(fragment)
        }
        return UpsellButtonCell(fragment)
    }
}
