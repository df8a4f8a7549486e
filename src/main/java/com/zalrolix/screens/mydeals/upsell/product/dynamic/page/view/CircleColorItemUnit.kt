/*
 * Tile that shows a single 45 dp WDCircleColorButton coloured from the offer's "color" data field.
 * Selection shows only through the button's selected state, and there is no subtitle to toggle.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton

class CircleColorItemUnit(context: Context, attrs: AttributeSet?): BaseItemUnit(context, attrs) {

    constructor(context: Context) : this(context, null)

    lateinit var button: WDCircleColorButton

    override fun bind(info: UpsellOffer, style: UpsellScreenConfig.UpsellElementStyle?) {
        this.info = info
        removeAllViews()

        // The button is built only on the first bind; later binds re-add the same button, so its
        // colour stays the one taken from the first offer.
        if (!this::button.isInitialized) {
            val color = DeviceUtils.colorWithHexString(info.data?.optString("color"))
            button = WDCircleColorButton(context, color)
            val layoutParams = ConstraintLayout.LayoutParams(DeviceUtils.dp2px(45f), DeviceUtils.dp2px(45f))
            addView(button, layoutParams)
        } else {
            addView(button)
        }
    }

    override fun setSubtitleVisible(visible: Int) {}

    override fun updateSelected(selected: Boolean) {
        // Calling this before bind throws, since button is lateinit and set only there.
        button.isSelected = selected
    }
}
