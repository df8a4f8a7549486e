/*
 * Square option tile that shows an UpsellOffer's title and, below it, a price or coupon. bind
 * fills the texts, picks the subtitle from the current DynamicProductManager config and, when a
 * border colour is configured, builds a selector background. updateSelected swaps between the
 * selected resource and either that custom background or the normal resource. customBg is only set
 * in bind, so later selection changes use whatever the last bind produced.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.mydeaslib.binding.SizePickerSquareUnitBinding
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import com.zalrolix.ui.getDrawable
import com.zalrolix.ui.getSelectorDrawable

class SquareItemUnit : BaseItemUnit {

    val binding: SizePickerSquareUnitBinding =
        SizePickerSquareUnitBinding.inflate(LayoutInflater.from(context), this, true)
    var customBg: Drawable? = null

    constructor(context: Context) : this(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
    }

    override fun bind(
        info: UpsellOffer,
        viewParam:UpsellScreenConfig.UpsellElementStyle?
    ) {
        // The subtitle text auto-sizes between 8 and 20 sp in 1 sp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            binding.subtitle as TextView,
            8,
            20, 1, TypedValue.COMPLEX_UNIT_SP)
        this.info = info

        // A null or empty title falls back to the trimmed description, e.g. title "" and
        // description " Large " shows "Large".
        binding.title.text = info.title.takeIf { !it.isNullOrEmpty() }?.trim() ?: info.description.trim()
        val productConfig = DynamicProductManager.getInstance().getCurrentConfig()
        // The coupon replaces the price only when a config exists, qtyPricePickerShow is on and
        // the coupon is non-empty. Every other case shows displayPrice.
        if (productConfig!=null && productConfig.qtyPricePickerShow){
            if(!info.coupon.isNullOrEmpty()){
                binding.subtitle.text = info.coupon
            }else{
                binding.subtitle.text = info.displayPrice
            }
        }else{
            binding.subtitle.text = info.displayPrice
        }

        binding.subtitle.visibility = info.pages
        
        // An empty border colour leaves customBg unchanged and the default background in place.
        productConfig?.sizeItemBorderColor?.let { borderColor ->
            if(borderColor.isNotEmpty()){
                // Both selector states use the configured border colour and differ only in their
                // first argument, a transparent fill versus the selected-background colour.
                customBg = getSelectorDrawable(
                    getDrawable(
                        android.R.color.transparent,
                        DeviceUtils.colorWithHexString(borderColor),
                        DeviceUtils.dp2px(4f).toFloat(),
                        DeviceUtils.dp2px(1.25f),
                    ),
                    null,
                    getDrawable(
                        resources.getColor(MyDealsResources.ColorRes.square_unit_selected_bg),
                        DeviceUtils.colorWithHexString(borderColor),
                        DeviceUtils.dp2px(4f).toFloat(),
                        DeviceUtils.dp2px(1.25f),
                    ),
                )
                binding.root.background = customBg
            }
        }
    }

    override fun setSubtitleVisible(visible: Int) {
        binding.root.findViewById<AppCompatTextView>(MyDealsResources.IdRes.subtitle)!!.visibility = visible
    }

    override fun updateSelected(isChecked: Boolean) {
        // Repeating the current state returns early, so the background is not reset needlessly.
        if (checked == isChecked) {
            return
        }

        checked = isChecked
        if (isChecked) {
            binding.root.setBackgroundResource(MyDealsResources.DrawableRes.bg_square_unit_selected)
        } else {
            // Unselecting restores the custom selector when bind built one, otherwise the normal
            // resource.
            if(null!=customBg){
                binding.root.background = customBg
            }else{
                binding.root.setBackgroundResource(MyDealsResources.DrawableRes.bg_square_unit_normal)
            }
        }
    }


}
