/*
 * Adds a warning icon cell that opens an alert when tapped. createView builds the icon and then
 * calls onShow straight away, so the icon's state is worked out before the icon is attached, and
 * later onShow calls work it out again. onShow resolves the item, then its template and layout
 * slot, and finds the target photo slot. It then asks that slot's photo view in pcuView whether
 * the cart image is too small for the slot's pixel size.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.content.DialogInterface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.common.MDCart
import com.zalrolix.mydeaslib.MyDealsResources.ColorRes
import com.zalrolix.mydeaslib.MyDealsResources.DrawableRes
import com.zalrolix.mydeaslib.MyDealsResources.MyDealsStringIds
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot

/**
 * Shows a warning icon when the photo in the first slot with an empty presetImage is judged too
 * small. Otherwise the icon is hidden but still takes up its space.
 */
class WarningIconSection(properties: PageCell.Properties): PageCell(properties) {
    /**
     * A single dismiss listener is shared by every warning dialog. Any exception thrown by dismiss
     * is printed and swallowed.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            try {
                dialog.dismiss()
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
    }

    lateinit var warningIcon: ImageView

    /**
     * The positive button is recolored after show(), because getButton returns it only once the
     * dialog is shown.
     */
    private fun showWarningDialog() {
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(MyDealsStringIds.warning_title)
        builder.setMessage(MyDealsStringIds.warning_message)
            .setPositiveButton(MyDealsStringIds.dialog_positive_button, DismissListener)
        val dialog = builder.create()
        dialog.show()
        val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnPositive.setTextColor(fragment.requireActivity().resources.getColor(ColorRes.dialog_button_text))
    }

    override fun onShow() {
        super.onShow()
        val item = DynamicItemRepository.getInstance().findItem(fragment.itemKey)
        val template = DynamicProductManager.getInstance().getTemplate(item.templateId)
        val layoutSlot = DynamicProductManager.getInstance().findTemplateSlot(item.templateId, item.layoutId)
        // Returning early leaves the icon hidden.
        warningIcon.isClickable = false
        warningIcon.isEnabled = false
        warningIcon.visibility = View.INVISIBLE
        if (template == null || layoutSlot == null) return
        var targetElement: DynamicPhotoSlot? = null
        // Picks the first slot whose presetImage is null or empty. A null slots list means there is
        // no target.
        layoutSlot.slots?.run {
            for (ele in this) {
                if (TextUtils.isEmpty(ele.presetImage)) {
                    targetElement = ele
                    break
                }
            }
        }
        if (targetElement == null) return
        val viewSlot = targetElement ?: return
        var showIcon = false
        try {
            // With no pcuView or no photo view for the slot name, showIcon stays false.
            val photoView = fragment.pcuView?.getPhotoView(viewSlot.name)
            val origImageMeta = photoView?.viewParams?.imageMeta
            if (photoView != null) {
                // For example, a view size of (800, 600) gives the dimension string "800x600".
                val dimension = "${photoView.viewParams.size.x}x${photoView.viewParams.size.y}"
                val origImageItem = MDCart.getInstance().findItemById(photoView.viewParams.imageKey)
                // An image key with no cart item is treated as not too small.
                val isTooSmall = if (origImageItem == null) false else photoView.isImageTooSmall(dimension, origImageItem, origImageMeta)
                showIcon = isTooSmall
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        warningIcon.isClickable = showIcon
        warningIcon.isEnabled = showIcon
        warningIcon.visibility = if (showIcon) View.VISIBLE else View.INVISIBLE
    }

    override fun createView(data: Any?, parent: LinearLayout?): View {
        // Uses 12dp of horizontal padding and 4dp of vertical padding around the drawable.
        warningIcon = ImageView(fragment.requireActivity()).also {
            val hdPadding = DeviceUtils.dp2px(4f)
            val wdPadding = DeviceUtils.dp2px(12f)
            it.setPadding(wdPadding, hdPadding, wdPadding, hdPadding)
            it.setImageResource(DrawableRes.ic_warning)
            it.setOnClickListener { view ->
                showWarningDialog()
            }
            it.visibility = View.INVISIBLE
        }
        // onShow reads warningIcon, so it can only run after the assignment above.
        onShow()
        return warningIcon
    }

    override fun createLayoutParams(): LinearLayout.LayoutParams {
        // Gives a fixed 60×48dp slot, centered horizontally in the vertical row.
        val wd = DeviceUtils.dp2px(60f)
        val hd = DeviceUtils.dp2px(48f)
        val params = LinearLayout.LayoutParams(wd, hd)
        params.gravity = Gravity.CENTER_HORIZONTAL
        return params
    }
}
