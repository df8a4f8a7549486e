/*
 * Contract for option views that take text content and a style; the default click helper casts the
 * implementer to View, so it works only on View subclasses.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

interface UnitView {
    fun setContent(content: String?)

    fun developerQuickTestOnClick(onClickListener: View.OnClickListener) {
        (this as View).setOnClickListener(onClickListener)
    }

    fun setViewParam(viewParam: UpsellScreenConfig.UpsellElementStyle?)
}
