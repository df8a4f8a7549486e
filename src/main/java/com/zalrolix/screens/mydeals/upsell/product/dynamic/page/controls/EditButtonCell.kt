/*
 * Builds the button that starts editing the slot photo, styled by the first key found in the
 * design config's screensByName among warning_space_edit, warning_space_edit_qty and edit_button.
 * createView and createLayoutParams test the same two warning keys. When either key is present,
 * the button takes a weighted share of its row; otherwise it spans the full width at a fixed
 * height. Any style field that is missing falls back to a bundled drawable, a fixed label or the
 * primary text color.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import com.zalrolix.ui.getDrawable
import com.zalrolix.ui.getSelectorDrawable

class EditButtonCell(
    properties: PageCell.Properties,
) : PageCell(properties) {

    override fun createView(payload: Any?, layout: LinearLayout?): View {
        // Priority: warning_space_edit wins over warning_space_edit_qty, which wins over
        // edit_button; if none of them is present the style stays null and every default below
        // applies.
        var editUpsellStyle: UpsellScreenConfig.UpsellElementStyle? = null
        if (designUiCell.screensByName.containsKey("warning_space_edit")) {
            editUpsellStyle = designUiCell.screensByName["warning_space_edit"]
        } else if (designUiCell.screensByName.containsKey("warning_space_edit_qty")) {
            editUpsellStyle = designUiCell.screensByName["warning_space_edit_qty"]
        } else {
            editUpsellStyle = designUiCell.screensByName["edit_button"]
        }

        val editButton = AppCompatTextView(fragment.requireActivity())
        editButton.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        editButton.gravity = Gravity.CENTER
        editButton.maxLines = 1
        // Text shrinks uniformly from 18sp down to 8sp in 1sp steps so the label fits on its
        // single line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(editButton, 8, 18, 1, TypedValue.COMPLEX_UNIT_SP)
        if (editUpsellStyle != null) {
            // With a border color, both the transparent normal drawable and the pressed-background
            // drawable are outlined in that color and built from 4dp and 1.25dp values.
            if (editUpsellStyle.borderColor.isNullOrEmpty().not()) {
                // normal state, no pressed-only state, pressed state
                val uiStyle = getSelectorDrawable(
                    getDrawable(
                        android.R.color.transparent,
                        DeviceUtils.colorWithHexString(editUpsellStyle.borderColor),
                        DeviceUtils.dp2px(4.0f).toFloat(),
                        DeviceUtils.dp2px(1.25f),
                    ),
                    null,
                    getDrawable(
                        editButton.resources.getColor(MyDealsResources.ColorRes.pressedBackground),
                        DeviceUtils.colorWithHexString(editUpsellStyle.borderColor),
                        DeviceUtils.dp2px(4.0f).toFloat(),
                        DeviceUtils.dp2px(1.25f),
                    )
                )
                editButton.background = uiStyle
            } else {
                // A style without a border color gets the same default drawable as a missing
                // style.
                editButton.setBackgroundResource(MyDealsResources.DrawableRes.buttonNormal)
            }
        } else {
            editButton.setBackgroundResource(MyDealsResources.DrawableRes.buttonNormal)
        }

        val spacePx: Int = DeviceUtils.dp2px(8.0f)
        // Only horizontal padding of 8dp is set; the height comes from createLayoutParams.
        editButton.setPadding(spacePx, 0, spacePx, 0)

        editButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                fragment.editSlotPhoto()
            }
        })
        // A null or empty style text falls back to the fixed label "Edit".
        editButton.text = if (editUpsellStyle?.text.isNullOrEmpty()) {
            "Edit"
        } else {
            editUpsellStyle?.text
        }
        val textColor: Int
        // The primary text color resource is used when there is no style or the style has no
        // color.
        if (editUpsellStyle == null || editUpsellStyle.color.isNullOrEmpty()) {
            textColor = fragment.requireActivity().resources.getColor(MyDealsResources.ColorRes.primaryText)
        } else {
            textColor = DeviceUtils.colorWithHexString(editUpsellStyle.color)
        }
        editButton.setTextColor(textColor)
        return editButton
    }

    override fun createLayoutParams(): LinearLayout.LayoutParams {
        // Example: with warning_space_edit present, the button gets zero width, weight 2.2 and is
        // centered, sharing the row with its siblings by weight; with only edit_button, it is
        // match-parent wide and 46dp tall with a 12dp top margin.
        var editButtonLayoutParams: LinearLayout.LayoutParams = if (designUiCell.screensByName.containsKey("warning_space_edit") || designUiCell.screensByName.containsKey("warning_space_edit_qty")) {
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                weight = 2.2f
                gravity = Gravity.CENTER
            }
        } else {
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(46.0f)).apply {
                topMargin = DeviceUtils.dp2px(12.0f)
            }
        }
        return editButtonLayoutParams
    }
}
