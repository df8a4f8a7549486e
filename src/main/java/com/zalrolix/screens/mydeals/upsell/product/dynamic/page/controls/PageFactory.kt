package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment_new

class PageFactory {
    /**
     * Returns a new BannerFactory whatever fragment is passed.
     */
    fun createPage(context: DynamicFragment_new): PageElement {
        return BannerFactory()
    }
}
