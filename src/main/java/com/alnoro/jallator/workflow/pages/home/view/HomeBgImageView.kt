/*
 * Shows a home-screen background chosen by device type and the mcRibHome flag. The init block
 * reads one boolean styleable attribute into mcRibHome and then calls updateBackground, which asks
 * getBackgroundRes for the matching drawable; in the layout editor a fixed drawable is used
 * instead. Calling updateBackground after changing mcRibHome applies the new choice.
 */
package com.alnoro.jallator.workflow.pages.home.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import com.alnoro.jallator.main.ResourceIds
import com.alnoro.wrenda.commonlibrary.data.AppConfig
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.DeviceType
import com.zalrolix.fpfr.R

class HomeBgImageView constructor(context: Context?, attrs: AttributeSet?) : ScaleWidthAndClipTopImageView(
    context, attrs
) {
    /**
     * Comes from the first attribute of the HomeBgImageView styleable, and stays false when there
     * is no context or the attribute is absent.
     */
    var mcRibHome = false

    init {
        var typedArray: TypedArray? = null

        if (context != null) {
            typedArray = context.obtainStyledAttributes(
                attrs, ResourceIds.CombineStyleable.HomeBgImageView
            )
        }
        mcRibHome = typedArray?.getBoolean(0, false) ?: false
        typedArray?.recycle()
        updateBackground()
    }

    fun updateBackground() {
        when {
            isInEditMode.not() -> setImageResource(getBackgroundRes(mcRibHome))
            else -> setImageResource(R.drawable.homebackground_s8)
        }
    }

    companion object {
        /**
         * A PAD_3x4 device with mcRib true gets mcrib_homebackground_pad; any device type outside
         * the four listed gets homebackground_s8 whatever mcRib is.
         */
        fun getBackgroundRes(mcRib: Boolean): Int {
            return when (AppConfig.getDeviceType()) {
                DeviceType.PHONE_3_5 -> if (mcRib) R.drawable.mcrib_homebackground else R.drawable.homebackground3_5
                DeviceType.PHONE_1x2 -> if (mcRib) R.drawable.mcrib_homebackground_s8 else R.drawable.homebackground_s8
                DeviceType.PAD_3x4 -> if (mcRib) R.drawable.mcrib_homebackground_pad else R.drawable.homebackgroundipad
                DeviceType.DEFAULT -> if (mcRib) R.drawable.mcrib_homebackground else R.drawable.homebackground
                else -> R.drawable.homebackground_s8
            }
        }
    }
}
