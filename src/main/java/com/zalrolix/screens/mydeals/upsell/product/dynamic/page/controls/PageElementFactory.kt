/*
 * Turns a screen config into a single PageCell. Its view keys are sorted, each key is mapped to a
 * cell type, and the results are wrapped as needed.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

object PageElementFactory {

    fun createElement(fragment: DynamicFragment, config: UpsellScreenConfig): PageCell {
        val elements = ArrayList<PageCell>()
        val groupProps = PageCell.Properties(fragment, null)
        for (elementKey in with(ViewSorter) { config.sortViews() }) {
            val element = createElementForKey(fragment, elementKey.key)
            if (element != null) {
                elements.add(element)
            }
        }
        // One cell is returned as is, several are wrapped in a GroupElementFactory in sorted
        // order, and none gives an EmptyCell. Group and empty cells get properties with a null
        // screen.
        return when {
            elements.size == 1 -> elements[0]
            elements.size > 1 -> GroupElementFactory(elements, groupProps)
            else -> EmptyCell(groupProps)
        }
    }

    private fun createElementForKey(fragment: DynamicFragment, elementKey: String): PageCell? {
        // Screens are looked up in the fragment's designerTemplate, so config supplies only the
        // keys and their order. Missing or hidden screens give null and are skipped.
        val screen = fragment.designerTemplate.screensByName[elementKey]
        if (screen == null || !screen.show) return null

        val props = PageCell.Properties(fragment, screen)
        // Keys with no match give null; both warning keys build the same QtyRowSection type.
        return when (elementKey) {
            "sentiment_edit_text_layout" -> MultiSlotPage(props)
            "front_back_toggle" -> FrontBackToggleCell(props)
            "color_round_buttons" -> ColorRoundButtonsFactory(props)
            "add_text_button" -> AddTextElementFactory(props)
            "edit_button" -> EditButtonCell(props)
            "rotate_button" -> RotateButtonCell(props)
            "long_title_check_box" -> LongTitleCheckBoxCell(props)
            "warning_space_edit" -> QtyRowSection(props)
            "warning_space_edit_qty" -> QtyRowSection(props)
            "size_qty" -> SizeAndQuantitySection(props)
            "remove_background_button" -> RemoveBackgroundCell(props)
            "color_round_buttons_by_candidates" -> ColorRoundSection(props)
            "sentiment_by_candidates_edit_text_layout" -> TwoSlotPage(props)
            else -> null
        }
    }
}
