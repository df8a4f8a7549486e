/*
 * A banner for the photo-selection screen that shows how many new photos there are, with a
 * select-all label and a hide-new-photos switch, each duplicated across a thick and a thin layout.
 * The constructor loads a font, casts its context to SelectPhotoActivity and calls setupViews
 * once; setupViews inflates the layout, wires every control to this view's two listeners and fills
 * the count labels. Clicking an icon swaps which layout is visible, and clicking a select-all
 * label flips its text. Both actions report an event through JallaTorApi.marketCollect. The switch
 * handler keeps both switches' text and checked state identical and stores that state in
 * hideNewPhotos.
 */
package com.alnoro.jallator.tools

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.main.ResourceIds
import com.alnoro.jallator.utilities.networking.JallaTorApi
import com.zalrolix.fpfr.R
import org.json.JSONObject
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity

class NewPhotoRemindView : FrameLayout, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The constructor sets this to true, and setInAlbumList can overwrite it.
     */
    private var inAlbumList: Boolean = false

    /**
     * This is the argument the next select-all click passes to toggleSelectAll, and it always
     * holds the negation of the last label state. After setupViews it is true, so the first click
     * shows the "unselect all" text.
     */
    private var allSelected = false
    /**
     * This records the last switch state and starts as true whatever the switches show.
     */
    private var hideNewPhotos = true

    private var activity: SelectPhotoActivity? = null
    /**
     * Loaded once per view and applied to the six labels in setupViews.
     */
    private val typeface: Typeface

    /**
     * Inflating this view under any context other than SelectPhotoActivity throws
     * ClassCastException at the cast below.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-Regular.ttf")
        inAlbumList = true
        activity = context as SelectPhotoActivity
        // This must run after typeface is assigned, because setupViews applies it.
        setupViews()
    }

    fun setInAlbumList(inAlbumList: Boolean) {
        this.inAlbumList = inAlbumList
    }

    fun setupViews() {
        // attachToRoot is true, so the inflated views become children of this FrameLayout and the
        // findViewById calls below can reach them; a missing id fails at the !!.
        LayoutInflater.from(context).inflate(R.layout.view_new_photo_remind, this, true)

        // Both icons and both select-all labels share onClick, and both switches share
        // onCheckedChanged.
        findViewById<View>(ResourceIds.ViewIds.ivThick)!!.setOnClickListener(this)
        findViewById<View>(ResourceIds.ViewIds.ivThin)!!.setOnClickListener(this)
        findViewById<View>(ResourceIds.ViewIds.tvSelectAllPhoto)!!.setOnClickListener(this)
        findViewById<View>(ResourceIds.ViewIds.tvSelectAllPhotoThin)!!.setOnClickListener(this)
        findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhoto)!!.setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhotoThin)!!.setOnCheckedChangeListener(this)

        findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoCount)!!.typeface = typeface
        findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhoto)!!.typeface = typeface
        findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoFake)!!.typeface = typeface
        findViewById<TextView>(ResourceIds.ViewIds.tvYouNewPhotoCount)!!.typeface = typeface
        findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoThin)!!.typeface = typeface
        findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoFakeThin)!!.typeface = typeface

        updateCountLabels()
    }

    fun updateCountLabels() {
        // The count is read again on each call, so calling this again refreshes the labels after
        // the new-photo list changes.
        val size: Int = PhotoCheckUtils.getNewPhotoList().size
        val countStr: String = Integer.toString(size)

        // Only a count of exactly 1 picks the singular strings. For example, 0 or 5 uses the
        // plural ones.
        if ("1" == countStr) {
            findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoCount)!!.text = context.getString(R.string.TXT_NEW_PHOTO_COUNT, countStr)
            findViewById<TextView>(ResourceIds.ViewIds.tvYouNewPhotoCount)!!.text = context.getString(R.string.TXT_YOU_NEW_PHOTO_COUNT, countStr)
        } else {
            findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoCount)!!.text = context.getString(R.string.TXT_NEW_PHOTOS_COUNT, countStr)
            findViewById<TextView>(ResourceIds.ViewIds.tvYouNewPhotoCount)!!.text = context.getString(R.string.TXT_YOU_NEW_PHOTOS_COUNT, countStr)
        }

        // This resets both labels to the "select all" text and sets allSelected to true.
        updateSelectAllLabels(false)
    }


    override fun onClick(v: View) {
        when (v.id) {
            // Showing one layout always hides the other, so at most one of the pair is visible
            // after a click.
            R.id.ivThick -> {
                findViewById<ConstraintLayout>(ResourceIds.ViewIds.constraintLayoutThick)!!.visibility = View.VISIBLE
                findViewById<ConstraintLayout>(ResourceIds.ViewIds.constraintLayoutThin)!!.visibility = View.GONE

                trackBannerToggle()
            }
            R.id.ivThin -> {
                findViewById<ConstraintLayout>(ResourceIds.ViewIds.constraintLayoutThick)!!.visibility = View.GONE
                findViewById<ConstraintLayout>(ResourceIds.ViewIds.constraintLayoutThin)!!.visibility = View.VISIBLE

                trackBannerToggle()
            }
            // Either label passes the shared flag, so the thick and thin labels toggle as one.
            R.id.tvSelectAllPhoto, R.id.tvSelectAllPhotoThin -> toggleSelectAll(allSelected)
        }

    }

    /**
     * The callback ignores both the result and any error, so a failed report has no effect on the
     * view.
     */
    fun trackBannerToggle() {
        JallaTorApi.getsInstance().marketCollect("banner_toggle_clicked", "reminder_photo_banner", BannerToggleCallback())
    }

    /**
     * Worked trace: toggleSelectAll(true) shows "unselect all" and leaves allSelected false, so
     * the next click calls toggleSelectAll(false), which shows "select all" and sets it true.
     */
    fun toggleSelectAll(isSelected: Boolean) {
        if (isSelected) {
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhoto)!!.text = context.getString(R.string.TXT_UN_SELECT_ALL_NEW_PHOTOS)
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoThin)!!.text = context.getString(R.string.TXT_UN_SELECT_ALL_NEW_PHOTOS)
        } else {
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhoto)!!.text = context.getString(R.string.TXT_SELECT_ALL_NEW_PHOTOS)
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoThin)!!.text = context.getString(R.string.TXT_SELECT_ALL_NEW_PHOTOS)
        }
        allSelected = !isSelected

        // Reported on every click, in both directions.
        JallaTorApi.getsInstance().marketCollect(
                "banner_clicked",
                "reminder_photo_banner",
                BannerClickCallback()
        )

    }


    /**
     * This uses the same label and flag logic as toggleSelectAll but sends no tracking event.
     */
    fun updateSelectAllLabels(isSelected: Boolean) {
        if (isSelected) {
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhoto)!!.text = context.getString(R.string.TXT_UN_SELECT_ALL_NEW_PHOTOS)
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoThin)!!.text = context.getString(R.string.TXT_UN_SELECT_ALL_NEW_PHOTOS)
        } else {
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhoto)!!.text = context.getString(R.string.TXT_SELECT_ALL_NEW_PHOTOS)
            findViewById<TextView>(ResourceIds.ViewIds.tvSelectAllPhotoThin)!!.text = context.getString(R.string.TXT_SELECT_ALL_NEW_PHOTOS)
        }
        allSelected = !isSelected
    }

    /**
     * Setting isChecked on both switches makes the other switch call back here once with the same
     * value. On that nested call nothing changes, and CompoundButton only notifies when the state
     * changes, so the callbacks stop.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhoto)!!.text = context.getString(R.string.TXT_TAG_NEW_PHOTOS)
            findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhotoThin)!!.text = context.getString(R.string.TXT_TAG_NEW_PHOTOS)
        } else {
            findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhoto)!!.text = context.getString(R.string.TXT_UN_TAG_NEW_PHOTOS)
            findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhotoThin)!!.text = context.getString(R.string.TXT_UN_TAG_NEW_PHOTOS)
        }
        hideNewPhotos = isChecked

        findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhoto)!!.isChecked = isChecked
        findViewById<SwitchCompat>(ResourceIds.ViewIds.swHideNewPhotoThin)!!.isChecked = isChecked
    }

    /**
     * Walks the view tree depth-first and sets the font on every TextView, including switches,
     * except the one whose id matches tvNewPhotoCount.
     */
    private fun setViewFont(rootView: View) {
        if (rootView is ViewGroup) {
            val rootViewGroup: ViewGroup = rootView
            for (i in 0 until rootViewGroup.childCount) setViewFont(rootViewGroup.getChildAt(i))
        } else if (rootView is TextView) {
            val textView: TextView = rootView
            if (textView.id != findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoCount)!!.id)
                textView.typeface = typeface
        }
    }

    /**
     * A ColorStateList uses the first entry whose states match. Checked is listed first, and the
     * empty array matches every other state, so the thumb takes trackColor when checked and white
     * otherwise. The track takes textColor when checked and the fixed gray otherwise.
     */
    private fun setSwitchColor(v: SwitchCompat) {
        val trackColor = Color.parseColor("#3b9093")
        val textColor = Color.parseColor("#8fe4e7")
        val thumbColors = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(trackColor, Color.WHITE)
        )
        DrawableCompat.setTintList(v.thumbDrawable, thumbColors)
        val trackColors = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(textColor, Color.parseColor("#c6c6c6"))

        )
        DrawableCompat.setTintList(v.trackDrawable, trackColors)
    }

}

/** Result of the banner-toggle tracking call; tracking is fire-and-forget, so it is ignored. */
private class BannerToggleCallback : JallaTorApi.ApiCallback() {
    override fun onSuccess(returnObject: JSONObject?) {}
    override fun onError(errorObject: JSONObject?) {}
}

/** Result of the select-all tracking call; ignored like the toggle's. */
private class BannerClickCallback : JallaTorApi.ApiCallback() {
    override fun onSuccess(returnObject: JSONObject?) {}
    override fun onError(errorObject: JSONObject?) {}
}
