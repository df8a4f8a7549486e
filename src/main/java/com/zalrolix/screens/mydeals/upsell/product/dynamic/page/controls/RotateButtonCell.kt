/*
 * rotate finds the item being designed in DynamicItemRepository and its template in
 * DynamicProductManager, both by the fragment's itemKey. It switches the item to the template's
 * other layout and then refreshes the page. onShow recomputes whether the button is enabled.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.widget.LinearLayout
import com.zalrolix.fpfr.R
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.RotateButtonView

/**
 * The rotate button of a template with two layouts (portrait and landscape): it moves the design
 * to the other layout. It is enabled once the design has a photo.
 */
class RotateButtonCell(properties: PageCell.Properties) : PageCell(properties) {
    private lateinit var rotateView: RotateButtonView

    override fun createView(payload: Any?, layout: LinearLayout?): View {
        rotateView = RotateButtonView(fragment.requireActivity())
        rotateView.setViewParam(properties.style)
        val text = properties.style?.text
        rotateView.setContent(if (text.isNullOrEmpty()) fragment.getString(R.string.md_rotate_button) else text)
        rotateView.developerQuickTestOnClick(View.OnClickListener { rotate() })
        onShow()
        return rotateView
    }

    private fun rotate() {
        // If the item, its template or the other layout is missing, the click does nothing.
        val item = DynamicItemRepository.getInstance().getItem(fragment.itemKey) ?: return
        val template = DynamicProductManager.getInstance().getTemplate(fragment.itemKey) ?: return
        val other = template.findOtherLayout(item.layoutId) ?: return
        // getItem returns the object held in the repository's map, so this changes the stored
        // design in memory only; nothing is written to preferences here.
        item.layoutId = other.layoutId
        fragment.refreshBanner()
    }

    override fun onShow() {
        // A hasPhoto that is still unset counts as no photo.
        rotateView.isEnabled = viewModel.hasPhoto.value == true
    }
}
