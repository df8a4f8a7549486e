package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.zalrolix.fpfr.R

/**
 * The button that cuts the background out of the design's photo (its first photo slot). It is
 * enabled once the design has a photo.
 */
class RemoveBackgroundCell(properties: PageCell.Properties) : PageCell(properties) {
    private lateinit var button: AppCompatButton

    override fun createView(payload: Any?, layout: LinearLayout?): View {
        button = AppCompatButton(fragment.requireActivity())
        val text = properties.style?.text
        button.text = if (text.isNullOrEmpty()) fragment.getString(R.string.md_remove_background) else text
        button.setOnClickListener {
            val pcuView = fragment.pcuView ?: return@setOnClickListener
            val slotId = pcuView.photoSlotIds?.firstOrNull() ?: return@setOnClickListener
            pcuView.getPhotoView(slotId)?.let { fragment.applyBackgroundRemoval(it) }
        }
        onShow()
        return button
    }

    override fun onShow() {
        button.isEnabled = viewModel.hasPhoto.value == true
    }
}
