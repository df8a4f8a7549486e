/*
 * A page cell that renders a bold, centered text button which opens a template picker dialog. Each
 * tap lists the themes of the current item's template slot and flags the one matching the saved
 * background. Picking a row only previews its overlay on pcuView, confirming stores the new
 * background on the item, and cancelling restores the saved overlay and rebuilds the list. One
 * dialog per cell is created lazily and reused.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.BottomSheetTextPickerContent
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ItemData
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.TemplatePickerDialog
import com.zalrolix.ui.DebouncedClickListener

class TemplatePickerItem(properties: PageCell.Properties) : PageCell(properties) {
    /**
     * Set on the first createView call and shared by every later view and click of this cell.
     */
    lateinit var dialog: TemplatePickerDialog

    override fun createView(data: Any?, container: LinearLayout?): View {
        // Creates the dialog only once, so repeated createView calls reuse the same instance.
        if (!::dialog.isInitialized) {
            dialog = TemplatePickerDialog(fragment.requireActivity())
        }
        val textTemplates = TextView(fragment.requireActivity()).apply {
            this.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            this.textSize = 18F
            this.gravity = Gravity.CENTER
            this.text = fragment.requireActivity().resources.getString(MyDealsResources.MyDealsStringIds.background_picker_button)
            this.setTextColor(fragment.requireActivity().resources.getColor(MyDealsResources.ColorRes.background_picker_button))
            this.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View?) {
                    // Ignores taps while the dialog is open, so its items and listeners are not
                    // swapped out while it is shown.
                    if (dialog.isShowing) return

                    val itemThemes = ArrayList<ItemData>()

                    // The item is read once per tap, and this snapshot drives both the initial
                    // selection and the cancel path.
                    val item = DynamicItemRepository.getInstance().findItem(this@TemplatePickerItem.fragment.itemKey)
                    val template = DynamicProductManager.getInstance().findTemplateSlot(item.templateId, item.layoutId)
                    // TextUtils.equals treats two nulls as equal; for three themes where only the
                    // second matches, the flags come out false, true, false.
                    template.themes.forEach {
                        itemThemes.add(
                            ItemData(
                                it.title,
                                it.backgroundId,
                                TextUtils.equals(it.backgroundId, item.backgroundId),
                                it.foreground
                            )
                        )
                    }
                    dialog.setItems(itemThemes)

                    // Preview only: the overlay changes but nothing is written to the item.
                    val itemSelectedListener = { position: Int, data: ItemData ->
                        this@TemplatePickerItem.fragment.pcuView.setForegroundUri(data.json as String)
                    }
                    // Fetches the item again before writing, so the new background goes onto the
                    // repository's current instance.
                    val ok = { position: Int, data: ItemData ->
                        val latest = DynamicItemRepository.getInstance().findItem(this@TemplatePickerItem.fragment.itemKey)
                        latest.backgroundId = data.name
                        this@TemplatePickerItem.fragment.pcuView.setForegroundUri(data.json as String)
                    }
                    // Restores the saved background's overlay and resets the list selection.
                    val cancelled = {
                        val selectedTheme = template.findTheme(item.backgroundId)
                        if (null != selectedTheme) {
                            this@TemplatePickerItem.fragment.pcuView.setForegroundUri(selectedTheme.foreground)
                        }

                        itemThemes.clear()
                        template.themes.forEach {
                            // Rebuilt from the tap-time item, so the selected flag moves back to
                            // the saved background after a preview.
                            itemThemes.add(
                                ItemData(
                                    it.title,
                                    it.backgroundId,
                                    TextUtils.equals(it.backgroundId, item.backgroundId),
                                    it.foreground
                                )
                            )
                        }
                        dialog.setItems(itemThemes)
                    }
                    // New listeners on every tap, so each one captures this tap's item, template
                    // and list.
                    dialog.setSelectListener(BottomSheetTextPickerContent.SelectListener(itemSelectedListener, ok, cancelled))
                    dialog.show()
                }
            })
        }

        // Returned without being added to container, which this method never touches.
        return textTemplates
    }
}
