/*
 * Stacks its child cells in one vertical LinearLayout. Each child gets the same payload and
 * container, plus its own layout params. A 12dp Space goes between neighbours but not after the
 * last. onShow forwards to each child and ignores any exception, so one failing child does not
 * stop the rest.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils

class GroupElementFactory(
    private val childFactories: List<PageCell>,
    properties: PageCell.Properties
): PageCell(properties) {
    private lateinit var root: LinearLayout
    override fun createView(payload: Any?, container: LinearLayout?): View {
        root = LinearLayout(fragment.requireContext())
        root.orientation = LinearLayout.VERTICAL

        childFactories.forEachIndexed { index, cellFactory ->
            val cellView = cellFactory.createView(payload, container)
            root.addView(cellView, cellFactory.createLayoutParams())
            // Three children get two spacers; an empty list gives an empty root.
            if (index + 1 != childFactories.size) {
                root.addView(Space(fragment.requireContext()), ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(12f))
            }
        }

        return root
    }

    /**
     * Does not call super.onShow; only the children's hooks run.
     */
    override fun onShow() {
        childFactories.forEach {
            try {
                it.onShow()
            } catch (e: Exception) {

            }
        }
    }

    override fun createLayoutParams(): LinearLayout.LayoutParams {
        // Keeps the base params but lets the height wrap the stacked children.
        return super.createLayoutParams().apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
