/*
 * Adds an extension that lists a config's screensByName entries ordered by each style's index,
 * using a comparator that casts its generic arguments to map entries. sortedWith is stable, so
 * entries with equal indices keep the map's iteration order.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

object ViewSorter {

    fun UpsellScreenConfig.sortViews() : List<Map.Entry<String, UpsellScreenConfig.UpsellElementStyle>> {

        val views = screensByName.asSequence().sortedWith(ViewParamOrder())

        return views.toList()

    }

    // Orders view entries by their index
    internal class ViewParamOrder<T> : Comparator<T> {
        /**
         * The unchecked casts throw ClassCastException if the comparator is used on anything other
         * than these entries.
         */
        override fun compare(a: T, b: T): Int = compareValues(
            ( a as Map.Entry<String, UpsellScreenConfig.UpsellElementStyle>).value.index,
            ( b as Map.Entry<String, UpsellScreenConfig.UpsellElementStyle>).value.index
        )
    }

}
