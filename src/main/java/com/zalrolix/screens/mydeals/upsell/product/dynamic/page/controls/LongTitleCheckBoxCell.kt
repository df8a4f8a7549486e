package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.LongTitleCheckBoxView

/**
 * The check box that includes the photo bundle with the design. Its title is the style's text and
 * its info dialog shows the style's preview image; ticking it applies the bundle, unticking it
 * restores the plain photo.
 */
class LongTitleCheckBoxCell(properties: PageCell.Properties) : PageCell(properties) {
    private lateinit var checkBoxView: LongTitleCheckBoxView

    override fun createView(payload: Any?, layout: LinearLayout?): View {
        checkBoxView = LongTitleCheckBoxView(fragment.requireActivity())
        onShow()
        return checkBoxView
    }

    override fun onShow() {
        populate(viewModel.includeBundle.value == true)
    }

    private fun populate(checked: Boolean) {
        val options = LongTitleCheckBoxView.CheckBoxOptions()
        options.title = properties.style?.text ?: ""
        options.message = properties.style?.textPreview ?: ""
        options.checked = checked
        options.clickListener = View.OnClickListener {
            fragment.applyPhotoBundle(!checked)
            populate(!checked)
        }
        checkBoxView.populate(options)
    }
}
