/*
 * Builds a horizontal pair of buttons, front then back, that switch the item between templates.
 * Each click looks up the item in DynamicItemRepository by fragment.itemKey and compares the
 * button's tag with the item's layoutId. On a mismatch it asks the fragment to apply a template,
 * stores the returned id in the tag and restyles both buttons through updateSelection. The back
 * button starts in the selected style, tagged with the item's current layoutId, while the front
 * button starts in the normal style with no tag.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository

/**
 * Two buttons that switch between the front and the back side of the item.
 */
class FrontBackToggleCell(
    properties: PageCell.Properties,
) : PageCell(properties) {

    override fun createView(payload: Any?, layout: LinearLayout?): View {
        // Only the front button takes its text from this style; the style's color goes to the back
        // button.
        val uiStyle = designUiCell.screensByName["front_back_toggle"]
        val container = LinearLayout(fragment.requireContext())
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER
        val spacePx: Int = DeviceUtils.dp2px(14.0f)
        val frontButton = AppCompatTextView(fragment.requireActivity())
        frontButton.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        frontButton.gravity = Gravity.CENTER
        frontButton.maxLines = 1
        frontButton.setBackgroundResource(MyDealsResources.DrawableRes.buttonNormal)
        frontButton.setTextColor(frontButton.resources.getColor(MyDealsResources.ColorRes.secondaryText))
        frontButton.text = if (uiStyle?.text.isNullOrEmpty()) {
            "Front"
        } else {
            uiStyle?.text
        }
        frontButton.setPadding(spacePx, 0, spacePx, 0)
        frontButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val item = DynamicItemRepository.getInstance().findItem(
                    fragment.itemKey
                )
                // A null tag means the front button has never applied a template, so its first
                // click always goes through.
                if (frontButton.tag != null && frontButton.tag == item.layoutId) {
                    //  already front, return
                    return
                }
                // The returned id is kept as the tag, so a second click on the same side returns
                // early while the item's layoutId still equals it.
                val layoutId: String = fragment.applyTemplateId()
                frontButton.tag = layoutId
                updateSelection(container, frontButton)

            }
        })

        // Front is wrap-content wide, fills the row's height and keeps a 24dp gap before the back
        // button.
        val frontButtonLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        frontButtonLayoutParams.marginEnd = DeviceUtils.dp2px(24.0f)
        container.addView(frontButton, frontButtonLayoutParams)
        val backButton = AppCompatTextView(fragment.requireActivity())
        backButton.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        backButton.gravity = Gravity.CENTER
        backButton.maxLines = 1
        backButton.setBackgroundResource(MyDealsResources.DrawableRes.buttonSelected)
        val textColor: Int
        if (uiStyle == null || uiStyle.color.isNullOrEmpty()) {
            textColor = fragment.requireActivity().resources.getColor(MyDealsResources.ColorRes.primaryText)
        } else {
            textColor = DeviceUtils.colorWithHexString(uiStyle.color)
        }
        backButton.setTextColor(textColor)
        backButton.text = "Back"
        val item = DynamicItemRepository.getInstance().findItem(fragment.itemKey)
        if (item != null) {
            // Example: if the item's layoutId is "x", the back tag becomes "x", so clicking back
            // returns early until another template changes the layoutId.
            backButton.tag = item.layoutId
        }
        backButton.setPadding(spacePx, 0, spacePx, 0)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val item = DynamicItemRepository.getInstance().findItem(
                    fragment.itemKey
                )
                if (backButton.tag != null && backButton.tag == item.layoutId) {
                    // already back, return.
                    return
                }
                val layoutId: String = fragment.applyTemplateId()
                backButton.tag = layoutId
                updateSelection(container, backButton)
            }
        })
        val backButtonLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        container.addView(backButton, backButtonLayoutParams)
        return container

    }

    /**
     * Every child is cast to AppCompatTextView, so the container must hold only text views. The
     * exact view passed in gets the selected drawable and the primary color resource, rather than
     * the style color. Every other child gets the normal drawable and the secondary color.
     */
    fun updateSelection(root: LinearLayout, view: View) {
        val count = root.childCount
        for (i in 0 until count) {
            val tmpView = root.getChildAt(i) as AppCompatTextView
            // Identity comparison picks out the clicked button itself, not an equal-looking view.
            if (tmpView === view) {
                tmpView.setBackgroundResource(MyDealsResources.DrawableRes.buttonSelected)
                val primaryColor = root.resources.getColor(MyDealsResources.ColorRes.primaryText)
                tmpView.setTextColor(primaryColor)
            } else {
                tmpView.setBackgroundResource(MyDealsResources.DrawableRes.buttonNormal)
                var secondaryColor = root.resources.getColor(MyDealsResources.ColorRes.secondaryText)
                tmpView.setTextColor(secondaryColor)
            }
        }
    }

    /**
     * The whole toggle row is match-parent wide and 46dp tall.
     */
    override fun createLayoutParams(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(46.0f))
}
