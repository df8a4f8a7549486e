package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicPageViewModel
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

/**
 * One control of the designer's control area, built from the designer screen configuration. By
 * default it takes the full width and the height of its view.
 */
abstract class PageCell(val properties: Properties) {

    /**
     * The designer fragment the control belongs to and the style of its screen entry, null for a
     * group or an empty cell.
     */
    class Properties(val fragment: DynamicFragment, val style: UpsellScreenConfig.UpsellElementStyle?)

    val fragment: DynamicFragment get() = properties.fragment

    val designUiCell: UpsellScreenConfig get() = fragment.designerTemplate

    val viewModel: DynamicPageViewModel get() = fragment.viewModel

    abstract fun createView(payload: Any?, layout: LinearLayout?): View

    open fun createLayoutParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    open fun onShow() {}

    open fun onHide() {}
}
