/*
 * A centered, bold text view that implements UnitView. Its text color and clickability follow the
 * enabled state. setContent replaces the text. setViewParam only stores the style and does not
 * change how the view looks.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig

class RotateTextView(context: Context, attributeSet: AttributeSet?) :
    AppCompatTextView(context, attributeSet), UnitView {
    var uiParams: UpsellScreenConfig.UpsellElementStyle? = null

    init {
        gravity = Gravity.CENTER
        typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        // TextView.setTextSize(float) reads the value as scaled pixels, so this is 18sp.
        textSize = 18f
    }

    override fun developerQuickTestOnClick(onClickListener: View.OnClickListener) {
        super.developerQuickTestOnClick(onClickListener)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Each branch sets both the color and clickability, so a disabled view both looks disabled
        // and ignores taps.
        if (enabled) {
            this.setTextColor(context.resources.getColor(MyDealsResources.ColorRes.rotate_text_enabled))
            this.isClickable = true
        } else {
            this.setTextColor(context.resources.getColor(MyDealsResources.ColorRes.rotate_text_disabled))
            this.isClickable = false
        }
    }

    override fun setContent(text: String?) {
        this.text = text
    }

    override fun setViewParam(uiParams: UpsellScreenConfig.UpsellElementStyle?) {
        // The style is kept in uiParams but not applied to any visual property.
        this.uiParams = uiParams
    }
}
