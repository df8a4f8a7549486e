/*
 * Shows one round color button per layout of the item's template. A tap switches the item to the
 * layout of that color and redraws the banner through the fragment. createView must run before
 * onShow, because onShow repopulates the lateinit view that createView assigns. Item and layout
 * state are read from the shared DynamicItemRepository and DynamicProductManager.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ColorRoundButtonsView
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton

class ColorRoundButtonsFactory(properties: PageCell.Properties) : PageCell(properties) {

    lateinit var colorRoundButtonsView: ColorRoundButtonsView

    override fun createView(payload: Any?, container: LinearLayout?): View {
        colorRoundButtonsView = ColorRoundButtonsView(fragment.upsellActivity!!)
        colorRoundButtonsView.populate(fragment.upsellActivity!!, buildParams(fragment))
        return colorRoundButtonsView
    }

    override fun onShow() {
        super.onShow()
        colorRoundButtonsView.populate(buildParams(fragment))
    }

    private fun buildParams(fragment: DynamicFragment): ColorRoundButtonsView.ButtonOptions {
        val itemRepo = DynamicItemRepository.getInstance()
        val item = itemRepo.getItem(fragment.itemKey)
        val productManager = DynamicProductManager.getInstance()
        val template = productManager.getTemplate(fragment.itemKey)
        val currentLayout = productManager.findTemplateSlot(item.templateId, item.layoutId)

        val params = ColorRoundButtonsView.ButtonOptions()
        // LinkedHashMap keeps the template's layout order for the buttons. If two layouts share a
        // color, the later layoutId wins while the color keeps its first position.
        val layouts: LinkedHashMap<String, String> = LinkedHashMap()
        // color -> layout id, used when a color button is tapped
        val layoutIds: MutableMap<String, String> = HashMap()
        for (layout in template.layouts) {
            layouts[layout.color] = ""
            layoutIds[layout.color] = layout.layoutId
        }
        params.colors = layouts
        params.selectedColor = currentLayout.color
        // When the current layout has no themes, the background id follows the color, both here
        // and on each tap.
        if (currentLayout.themes.isNullOrEmpty()) {
            item.backgroundId = currentLayout.color
        }
        // The listener captures currentLayout from when the params were built, so the themes check
        // below uses that layout, not the newly chosen one.
        params.clickListener = View.OnClickListener { v ->
            val selectedButton = v as WDCircleColorButton
            selectedButton.isSelected = true
            for (roundButton: WDCircleColorButton in colorRoundButtonsView.colorRoundButtons) {
                if (v !== roundButton) {
                    roundButton.isSelected = false
                    if (roundButton.parent != null) {
                        // hide the selection mark next to the deselected button
                        val check = (roundButton.parent as ViewGroup).getChildAt(1)
                        check?.visibility = View.INVISIBLE
                    }
                }
            }
            // The button tag is the color key; a tag not found in layoutIds sets layoutId to null.
            item.layoutId = layoutIds[selectedButton.tag]
            if (currentLayout.themes.isNullOrEmpty()) {
                item.backgroundId = selectedButton.tag as String
            }
            fragment.refreshBanner()
        }
        return params
    }
}
