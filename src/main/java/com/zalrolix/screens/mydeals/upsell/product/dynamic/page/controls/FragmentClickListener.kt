package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment_new

/**
 * Base for click listeners that need the hosting fragment, kept as a public property.
 */
abstract class FragmentClickListener(fragment: DynamicFragment_new) : View.OnClickListener {
    val fragment = fragment
}
