/*
 * Builds a vertical cell that stacks a warning icon and a spacer above a horizontal strip holding
 * the edit button. A quantity picker is added to the strip when the design cell lists the
 * "warning_space_edit_qty" screen. Each child section builds its own view and layout params, and
 * this section only arranges them. The picker is handed to the fragment and kept in sync with
 * viewModel.quantity and viewModel.qtyEnabled through two observers tied to the fragment's
 * lifecycle. onShow forwards to the three child sections so each can refresh itself.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.mydeaslib.MyDealsResources.ColorRes
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.ProductNames
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.QtyInfo
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.QtySquare

class QtyRowSection(properties: PageCell.Properties): PageCell(properties) {
    /**
     * Pushes each LiveData quantity value into the picker square.
     */
    private class QuantityObserver(private val square: QtySquare) : Observer<Int> {
        override fun onChanged(quantity: Int) {
            setQuantity(quantity)
        }

        fun setQuantity(quantity: Int) {
            square.updateQuantity(quantity)
        }
    }

    /**
     * Mirrors the view model's enabled flag onto the picker square.
     */
    private class EnabledObserver(private val square: QtySquare) : Observer<Boolean> {
        override fun onChanged(enabled: Boolean) {
            setEnabledState(enabled)
        }

        fun setEnabledState(enabled: Boolean) {
            square.isEnabled = enabled
        }
    }

    /**
     * The child sections are built from this section's own properties.
     */
    private val warningSection = WarningIconSection(properties)
    private val spaceSection = SpaceElementFactory(properties)
    private val editSection = EditButtonCell(properties)

    lateinit var warningView: View
    lateinit var spaceView: View
    lateinit var editView: View
    lateinit var rowLayout: LinearLayout

    override fun createView(data: Any?, parent: LinearLayout?): View {
        warningView = warningSection.createView(data, parent)
        spaceView = spaceSection.createView(data, parent)
        editView = editSection.createView(data, parent)

        // requireActivity throws if the fragment is detached, so createView must run while it is
        // attached.
        rowLayout = LinearLayout(fragment.requireActivity())
        rowLayout.gravity = Gravity.CENTER
        rowLayout.orientation = LinearLayout.VERTICAL
        rowLayout.addView(warningView, warningSection.createLayoutParams())
        rowLayout.addView(spaceView, spaceSection.createLayoutParams())

        // create a horizontal layout for edit view
        val editLayout = LinearLayout(fragment.requireActivity())
        editLayout.gravity = Gravity.CENTER
        editLayout.orientation = LinearLayout.HORIZONTAL
        editLayout.addView(editView, editSection.createLayoutParams())

        // add quantity picker view
        val key = "warning_space_edit_qty"
        if (designUiCell.screensByName.containsKey(key)) {
            val currentConfig = DynamicProductManager.getInstance().currentConfig
            val qtySquaredStyle = ProductNames(currentConfig.productNameSingular, currentConfig.productNamePlural)
            val qtyInfo = QtyInfo(productNames = qtySquaredStyle)
            val qtyPickerView = QtySquare(fragment.requireContext())
            qtyPickerView.bindData(qtyInfo)
            qtyPickerView.binding.title.setTextColor(fragment.requireActivity().resources.getColor(ColorRes.qty_label_text))
            // A width of 0 with weight 1 lets the picker take the width left over after the edit
            // button, with an 8dp gap before it.
            editLayout.addView(qtyPickerView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                weight = 1f
                leftMargin = DeviceUtils.dp2px(8f)
            })
            fragment.setQuantityPickerView(qtyPickerView)
            // The fragment is the lifecycle owner, so updates stop when it is destroyed. Each
            // createView call registers a new pair of observers.
            viewModel.quantity.observe(fragment, QuantityObserver(qtyPickerView))
            viewModel.qtyEnabled.observe(fragment, EnabledObserver(qtyPickerView))
        }

        // add edit layout
        val editHeight = DeviceUtils.dp2px(50f)
        rowLayout.addView(
            editLayout, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                editHeight
            )
        )

        return rowLayout
    }

    /**
     * Delegates only to the children. The warning section works out its icon state again here.
     */
    override fun onShow() {
        warningSection.onShow()
        spaceSection.onShow()
        editSection.onShow()
    }
}
