package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

/**
 * One row of a picker sheet: the text shown, the name the choice is stored under, whether it is
 * the chosen row, and what the caller needs to apply it (an image url or a JSON object).
 */
data class ItemData(
    val text: String?,
    val name: String?,
    var isSelected: Boolean,
    val json: Any?
)
