/*
 * A bordered button with an icon and text. Its border, icon tint and text color all share one
 * ColorStateList, so toggling enabled switches their colors together. setViewParam builds that
 * list from the style's color and must run before the colors apply. setEnabled passes the state
 * down to the layout, image and text so each picks the matching color. setContent only changes the
 * label text.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.mydeaslib.binding.ViewRotateButtonBinding
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

class RotateButtonView(context: Context, attributeSet: AttributeSet?) :
    LinearLayout(context, attributeSet), UnitView {

    var uiParams: UpsellScreenConfig.UpsellElementStyle? = null
    var binding: ViewRotateButtonBinding
    lateinit var colorStateList: ColorStateList

    constructor(context: Context) : this(context, null)

    init {
        binding = ViewRotateButtonBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * Adds nothing beyond the UnitView default behaviour.
     */
    override fun developerQuickTestOnClick(onClickListener: View.OnClickListener) {
        super.developerQuickTestOnClick(onClickListener)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // 1. enable/disable 根布局 (ViewRotateButtonBinding root)
        binding.root.isEnabled = enabled
        // 2. enable/disable 布局 子view (rotateLayout/rotateImage/rotateText)
        binding.rotateLayout.isEnabled = enabled
        binding.rotateImage.isEnabled = enabled
        binding.rotateText.isEnabled = enabled
    }

    override fun setContent(text: String?) {
        binding.rotateText.text = text
    }

    override fun setViewParam(uiParams: UpsellScreenConfig.UpsellElementStyle?) {
        this.uiParams = uiParams

        // A style color is parsed as a hex string. Without a style or a color, the enabled color
        // comes from a resource.
        val enabledColor = uiParams?.color?.let {
            DeviceUtils.colorWithHexString(it)
        } ?: run {
            context.resources.getColor(MyDealsResources.ColorRes.rotate_button_enabled)
        }

        val disabledColor = context.resources.getColor(MyDealsResources.ColorRes.rotate_button_disabled)

        val shape =
            context.resources.getDrawable(MyDealsResources.DrawableRes.rotate_button_background) as InsetDrawable
        // mutate() lets the stroke change below affect only this drawable, not other users of the
        // same resource.
        val inner = shape.drawable?.mutate() as GradientDrawable

        val colors = intArrayOf(
            enabledColor,
            disabledColor,
        )

        // Android picks the first state set that matches. The empty set matches any state, so the
        // disabled color covers every state without state_enabled.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf()
        )

        val colorStateList = ColorStateList(states, colors)
        // The stroke is 1dp wide, converted to pixels, and takes its color from the state list.
        inner.setStroke(DeviceUtils.dp2px(1f), colorStateList)

        // The background is the inner gradient, not the InsetDrawable that wraps it, so the
        // wrapper's inset is not used.
        binding.rotateLayout.background = inner
        binding.rotateImage.imageTintList = colorStateList
        binding.rotateText.setTextColor(colorStateList)
    }
}
