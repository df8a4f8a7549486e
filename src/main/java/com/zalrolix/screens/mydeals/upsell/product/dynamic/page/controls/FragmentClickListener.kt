package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment

/**
 * Base for click listeners that need the hosting fragment, kept as a public property.
 */
abstract class FragmentClickListener(fragment: DynamicFragment) : View.OnClickListener {
    val fragment = fragment
}
