/*
 * Renders a row of round color buttons for the current item's template slot and writes the chosen
 * color name back into that item. createView builds the ColorRoundButtonsView and onShow fills it
 * again, and both go through buildColorData. buildColorData reads the lateinit view to set its
 * visibility, so createView must run before onShow. The element's candidates become three maps:
 * button colors, name to color, and name to candidate. The click listener uses these to turn a
 * tapped button back into a name, store it on the item, and pass the matching image URL to the
 * fragment's pcuView.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ColorRoundButtonsView
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateElement
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton

class ColorRoundSection(properties: PageCell.Properties) : PageCell(properties) {
    lateinit var colorRoundButtonsView : ColorRoundButtonsView

    override fun createView(data: Any?, parent: LinearLayout?): View {
        // Throws if the fragment has no upsellActivity, so this cell can only be built while that
        // activity is set.
        colorRoundButtonsView = ColorRoundButtonsView(fragment.upsellActivity!!)
        // buildColorData touches colorRoundButtonsView, so the assignment on the line above has to
        // come first.
        colorRoundButtonsView.populate(fragment.upsellActivity!!, buildColorData(fragment))
        return colorRoundButtonsView
    }

    override fun onShow() {
        super.onShow()
        colorRoundButtonsView.populate(buildColorData(fragment))
    }

    private fun buildColorData(fragment: DynamicFragment): ColorRoundButtonsView.ButtonOptions {
        var targetElement: TemplateElement? = null
        val currItem = DynamicItemRepository.getInstance().findItem(fragment.itemKey)
        val layoutSlot = DynamicProductManager.getInstance().findTemplateSlot(currItem.templateId, currItem.layoutId)
        layoutSlot.elements.run {
            for (ele in this) {
                if (!TextUtils.equals("color_round_button", ele.viewType)) {
                    continue
                }

                // elements with an empty candidate list are skipped
                val candidates = ele.candidates
                // A null candidates list still counts as a match, and the button set is then
                // empty.
                if (candidates == null || !candidates.isEmpty()) {
                    targetElement = ele
                    break
                }
            }
        }

        // make sure we have the target element
        val target = targetElement ?: run {
            // The view is hidden and empty options are returned, so no click listener is
            // installed.
            colorRoundButtonsView.visibility = View.GONE
            return ColorRoundButtonsView.ButtonOptions()
        }

        colorRoundButtonsView.visibility = View.VISIBLE
        val handle = ColorRoundButtonsView.ButtonOptions()

        // LinkedHashMap keeps the candidate order for the buttons, and only its keys matter. For
        // candidates red→#F00 and navy→#00F, colorMap is {#F00, #00F} and keyMap is {red:#F00,
        // navy:#00F}. Two names with the same textColor give only one button.
        val colorMap = LinkedHashMap<String, String>()
        val keyMap: HashMap<String, String> = HashMap()
        val valueMap: HashMap<String, TemplateElement.ColorCandidate> = HashMap()
        target.candidates?.forEach {
            colorMap[it.textColor] = ""
            keyMap[it.name] = it.textColor
            valueMap[it.name] = it
        }
        handle.colors = colorMap

        // get default value
        val value = currItem.getFieldValue(target.id)
        // selectedColor is empty when the stored value matches no candidate name.
        handle.selectedColor = keyMap[value] ?: ""
        handle.clickListener = View.OnClickListener {
            // The cast assumes the listener is only set on WDCircleColorButton views.
            val button = it as WDCircleColorButton
            button.isSelected = true
            for (item in colorRoundButtonsView.colorRoundButtons) {
                if (it === item) {
                    continue
                }

                item.isSelected = false
                // Child 1 of each other button's parent is hidden but keeps its space.
                item.parent?.let { parent ->
                    (parent as ViewGroup).getChildAt(1)?.visibility = View.INVISIBLE
                }
            }
            var colorName = ""
            // This is a reverse lookup from the button tag to a candidate name. If no color
            // matches, "" is stored and the image URL passed on is null.
            for (key in keyMap.keys) {
                val color = keyMap[key]
                if (!TextUtils.equals(color, button.tag.toString())) {
                    continue
                }

                colorName = key
                break
            }
            currItem.putFieldValue(target.id, colorName)
            val currentCandidate = valueMap[colorName]
            fragment.pcuView.setImageUri(target.id, currentCandidate?.imageUrl)
        }

        return handle
    }
}
