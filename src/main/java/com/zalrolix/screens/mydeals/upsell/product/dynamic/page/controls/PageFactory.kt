package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment

class PageFactory {
    /**
     * Returns a new BannerFactory whatever fragment is passed.
     */
    fun createPage(fragment: DynamicFragment): CellViewFactory {
        return BannerFactory()
    }
}
