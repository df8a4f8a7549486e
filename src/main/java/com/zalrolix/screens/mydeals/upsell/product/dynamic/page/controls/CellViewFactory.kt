package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

/**
 * Builds a view for a fragment from the screen configuration; payload may be null, and each
 * implementation decides its type.
 */
interface CellViewFactory {

    /**
     * @param fragment the fragment which needs the view
     * @param uiCell the screen configuration
     * @param payload extra parameter to process
     *
     * @return android.view.View
     */
    fun createView(fragment: DynamicFragment, uiCell : UpsellScreenConfig,  payload: Any?): View

}
