/*
 * Builds a bold, centered text button for the current dynamic item's captions. Tapping it opens
 * the activity's caption editor on the item's first caption. onShow recalculates the label and
 * visibility from the item in DynamicItemRepository and its template slot in
 * DynamicProductManager. The label reads "edit" once any caption has text and "add" otherwise, and
 * the button is hidden when the slot has no mask layers. createView must run before onShow, since
 * onShow uses addText.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.ui.createColorStateList

class AddTextElementFactory(properties: PageCell.Properties): PageCell(properties) {
    /**
     * Using this before createView throws UninitializedPropertyAccessException.
     */
    lateinit var addText: TextView
    override fun createView(payload: Any?, container: LinearLayout?): View {
        val textView = TextView(fragment.requireActivity())
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        textView.gravity = Gravity.CENTER
        textView.textSize = 18f
        textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The item is fetched on each click, so it reflects the latest captions. The host
                // must be an MDUpsellTemplateActivity, or the cast throws.
                val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
                (fragment.upsellActivity as MDUpsellTemplateActivity).editCaption(fragment.itemKey, 0, item.firstCaption.id)
            }
        })
        addText = textView

        // The colour comes from the design's "add_text_button" entry; a missing or empty colour
        // falls back to the add_text_default resource.
        val colorOption = designUiCell.screensByName["add_text_button"]
        val rgbColor = if (colorOption?.color.isNullOrEmpty()) {
            fragment.requireActivity().resources.getColor(MyDealsResources.ColorRes.add_text_default)
        } else {
            DeviceUtils.colorWithHexString(colorOption?.color)
        }

        // The enabled state uses rgbColor, and every other state uses the disabled text colour.
        textView.setTextColor(createColorStateList(rgbColor, fragment.requireActivity().resources.getColor(MyDealsResources.ColorRes.text_disabled)))

        // Sets the first label and visibility before the view is returned.
        onShow()

        return addText
    }

    override fun onShow() {
        super.onShow()

        val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey)
        // The button is made clickable and enabled again on every show.
        addText.isClickable = true
        addText.isEnabled = true
        if (hasFilledCaption(item)) {
            addText.text = addText.context.getString(MyDealsResources.MyDealsStringIds.edit_text)
        } else {
            addText.text = addText.context.getString(MyDealsResources.MyDealsStringIds.add_text)
        }

        if (hasMaskItems(item)) {
            addText.visibility = View.VISIBLE
        } else {
            addText.visibility = View.GONE
        }
    }

    private fun hasMaskItems(item: DynamicItem): Boolean {
        val template = DynamicProductManager.getInstance().findTemplateSlot(item.templateId, item.layoutId)
        // A missing template slot, or null or empty mask layers, gives false.
        return template?.maskLayers.run { this != null && this.isNotEmpty() }
    }

    /**
     * A caption edited by the user counts only through its own text. An unedited caption counts
     * through the text of the template's mask layer with the same id. For example, one unedited
     * caption whose layer has text returns true. An empty caption list returns false.
     */
    fun hasFilledCaption(item: DynamicItem): Boolean {
        val template = DynamicProductManager.getInstance().findTemplateSlot(item.templateId, item.layoutId)
        item.captionList.forEach { caption ->
            if (caption.isUserEdited) {
                if (!caption.text.isNullOrEmpty()) {
                    return true
                }
            } else {
                // With no template or no matching layer, the value is null and the caption is
                // skipped.
                val maskLayer = template?.findMaskLayer(caption.id)
                if (!maskLayer?.text.isNullOrEmpty()) {
                    return true
                }
            }
        }
        return false
    }
}
