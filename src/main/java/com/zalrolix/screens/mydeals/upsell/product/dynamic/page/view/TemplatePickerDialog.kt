package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet listing choices (themes, sentiments). Confirm and cancel report to the listener
 * and close the sheet; tapping a row only reports it.
 */
class TemplatePickerDialog(context: Context) : BottomSheetDialog(context) {
    private val content = BottomSheetTextPickerContent(context)

    init {
        setContentView(content)
    }

    fun setItems(items: List<ItemData>) {
        content.setData(items)
    }

    fun setSelectListener(listener: BottomSheetTextPickerContent.SelectListener) {
        content.selectListener = BottomSheetTextPickerContent.SelectListener(
            listener.itemSelectCallback,
            { position, data ->
                listener.confirmCallback?.invoke(position, data)
                dismiss()
            },
            {
                listener.cancelCallback?.invoke()
                dismiss()
            }
        )
    }
}
