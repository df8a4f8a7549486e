package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment

/**
 * The "no thanks" link under the designer: it leaves the upsell without designing.
 */
class UpsellButtonCell(fragment: DynamicFragment) : FragmentClickListener(fragment) {
    override fun onClick(v: View?) {
        fragment.upsellActivity?.skipUpsell()
    }
}
