package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * How ItemLayout places its units in its row: by default each unit takes an equal share of the
 * width; the "compress" alignment size keeps each unit at its own width, packed together.
 */
interface LayoutStage {
    fun layout(index: Int, total: Int, item: View, parent: ViewGroup)
}

class DefaultLayoutStage : LayoutStage {
    override fun layout(index: Int, total: Int, item: View, parent: ViewGroup) {
        parent.addView(item, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}

class CompressLayoutStage : LayoutStage {
    override fun layout(index: Int, total: Int, item: View, parent: ViewGroup) {
        parent.addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
