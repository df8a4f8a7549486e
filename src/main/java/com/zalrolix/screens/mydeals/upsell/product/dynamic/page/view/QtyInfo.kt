package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

/**
 * The product's name in the singular and the plural ("print", "prints").
 */
data class ProductNames(val singular: String?, val plural: String?)

/**
 * A quantity and the product names it is counted in; the unit follows the quantity, so 1 gives
 * the singular name and any other count the plural.
 */
data class QtyInfo(val qty: Int = 0, var productNames: ProductNames? = null) {
    val unit: String
        get() = (if (qty == 1) productNames?.singular else productNames?.plural) ?: ""
}
