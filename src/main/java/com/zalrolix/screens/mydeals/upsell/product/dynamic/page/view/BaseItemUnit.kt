/*
 * Abstract base for a selectable offer tile: subclasses draw an UpsellOffer in bind, and the
 * parent layout reads info and checked and calls updateSelected when tiles are tapped.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

abstract class BaseItemUnit(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    lateinit var info: UpsellOffer

    var checked =  false

    /**
     * Intercepting every touch stops child views from handling taps, so the tile itself takes the
     * click.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    abstract fun bind(info: UpsellOffer, style: UpsellScreenConfig.UpsellElementStyle?)
    abstract fun setSubtitleVisible(visible: Int)
    abstract fun updateSelected(selected: Boolean)

}
