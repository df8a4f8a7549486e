/*
 * Tile that shows an offer image with an optional subtitle, both read from the offer's data JSON.
 * bind loads "image_url", hides the subtitle when it is empty and reads "is_border_hide" from the
 * style. updateSelected swaps to "selected_image_url" with a selected background, and back again
 * when deselected. When borderHide is set, the hidden-border colour is applied last and replaces
 * either background.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.TextViewCompat
import com.zalrolix.imageloader.ImageLoader
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.mydeaslib.binding.SquareImageItemBinding
import com.zalrolix.screens.mydeals.upsell.UpsellOffer
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import org.json.JSONObject

class ImageItemUnit(context:Context,attrs: AttributeSet?):BaseItemUnit(context,attrs) {
    constructor(context: Context) : this(context,null)

    val binding = SquareImageItemBinding.inflate(LayoutInflater.from(context),this,true)

    /**
     * Holds the last non-null offer data; a bind whose offer has no data keeps the previous value.
     */
    var elementAddition: JSONObject? = null
    private var borderHide = false

    fun setBorderHide(borderHide: Boolean) {
        this.borderHide = borderHide
    }

    override fun bind(info: UpsellOffer, style: UpsellScreenConfig.UpsellElementStyle?) {
        // Subtitle text shrinks or grows between 8 sp and 20 sp in 1 sp steps to fit its bounds.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            binding.subtitle,8,
            20,
            1,
            TypedValue.COMPLEX_UNIT_SP)

        this.info = info
        info.data?.let {
            elementAddition = it
        }

        // borderHide changes only when style and its addition are both present; otherwise the
        // value from setBorderHide or an earlier bind stays.
        style?.let {
            it.addition?.let {
                addition ->
                borderHide = addition.optBoolean("is_border_hide");
            }
        }

        val url = elementAddition?.optString("image_url")
        ImageLoader.getInstance().displayImage(url, binding.image)

        val subtitle = elementAddition?.optString("subtitle")
        if (subtitle.isNullOrEmpty()) {
            binding.subtitle.visibility = View.GONE
        }
        else {
            binding.subtitle.visibility = View.VISIBLE
            binding.subtitle.text = subtitle
        }

        if (borderHide) {
            binding.root.setBackgroundResource(MyDealsResources.ColorRes.item_border_hidden)
        }
    }

    override fun setSubtitleVisible(visible: Int) {
        binding.subtitle.visibility = visible;
    }

    override fun updateSelected(selected: Boolean) {
        // Repeated calls with the same state return early, so images are not reloaded. Because
        // checked starts false, calling updateSelected(false) right after bind leaves the
        // bind-time background in place.
        if (checked == selected) return
        checked = selected
        if (selected) {
            val selectUrl = elementAddition?.optString("selected_image_url")
            ImageLoader.getInstance().displayImage(selectUrl, binding.image)
            binding.root.setBackgroundResource(MyDealsResources.DrawableRes.item_selected_bg)
        } else {
            val url = elementAddition?.optString("image_url")
            ImageLoader.getInstance().displayImage(url, binding.image)
            binding.root.setBackgroundResource(MyDealsResources.DrawableRes.item_unselected_bg)
        }
        if (borderHide) {
            binding.root.setBackgroundResource(MyDealsResources.ColorRes.item_border_hidden)
        }
    }




}
