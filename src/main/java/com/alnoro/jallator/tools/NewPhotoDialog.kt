/*
 * Shows a modal reminder that new photos are available, sized to fit the screen and scaled to the
 * device width, and routes the user's choice either to photo selection or to a plain dismissal.
 * onCreate inflates the layout, then sizes the outer content and inner body containers, then wires
 * typefaces, the animated image, the count text and the two click handlers. Last, it rewrites
 * margins, heights and text sizes from a width-based scale factor. The show call, the select
 * action and the decline action each send a marketing event under the "new_photo_po" tag and
 * ignore the response. Selecting also sets two PhotoCheckUtils flags before asking the hosting
 * StartActivity to open photo selection.
 */
package com.alnoro.jallator.tools

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.alnoro.jallator.LocaleManager
import com.alnoro.jallator.main.ResourceIds
import com.alnoro.jallator.utilities.networking.JallaTorApi
import com.alnoro.jallator.workflow.pages.home.StartActivity
import com.alnoro.wrenda.commonlibrary.tools.FontManager
import com.zalrolix.fpfr.R
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.io.IOException
import org.json.JSONObject

/**
 * The hosting StartActivity is both the dialog's context and the target of the select action, so
 * the dialog calls back into it directly.
 */
class NewPhotoDialog protected constructor(private val startActivity: StartActivity) : Dialog(startActivity) {
    /**
     * Inputs to calculateContentSize: the margin in dp and the image's width and height, whose
     * ratio the body keeps.
     */
    private var marginDp: Int = 0
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    /**
     * Applied in bindViews, the body typeface to the two body texts and the button typeface to the
     * select button.
     */
    private var bodyTypeface: Typeface? = null
    private var buttonTypeface: Typeface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_photo_remind)

        val localeManager = LocaleManager.sharedManager()
        // Runs before bindViews reads any string resource for the count text.
        localeManager.refreshLocale()
        // Sizing, binding and scaling all call findViewById, so they must follow setContentView;
        // applyScaledMargins comes last because it overrides layout sizes of views bound earlier.
        calculateContentSize()
        bindViews()
        applyScaledMargins()
    }

    private fun bindViews() {
        val boldTypeface = FontManager.getInstance().getTypeface(R.raw.trade_gothic_lt_pro_bold, true)
        // The title view gets this bold typeface here and the count text below.
        val tvTitle = findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoTitle)!!
        tvTitle.typeface = boldTypeface

        val tvYouHave = findViewById<TextView>(ResourceIds.ViewIds.tvYouHave)!!
        tvYouHave.typeface = bodyTypeface

        val tvPhotoTips = findViewById<TextView>(ResourceIds.ViewIds.tvPhotoTips)!!
        tvPhotoTips.typeface = bodyTypeface

        val tvSelectNewPhoto = findViewById<TextView>(ResourceIds.ViewIds.tvSelectNewPhoto)!!
        tvSelectNewPhoto.typeface = buttonTypeface

        // With cancel disabled, back presses and outside taps don't close the dialog, so only the
        // two buttons below dismiss it.
        setCancelable(false)

        // A failed load of the animated resource only logs the stack trace, and the dialog still
        // opens.
        try {
            val ivNewPhotoGif = findViewById<GifImageView>(ResourceIds.ViewIds.ivNewPhotoGif)!!
            ivNewPhotoGif.setImageDrawable(GifDrawable(context.resources, R.raw.new_photo_camera_gif))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val tvCount = findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoTitle)!!
        // The count is read once, when the dialog is created, on the thread running onCreate, and
        // is not refreshed while the dialog stays open.
        val newPhotoCount = PhotoCheckUtils.instance.getNewPhotoCountSync(context).toString()
        tvCount.text = context.getString(R.string.TXT_NEW_PHOTOS_COUNT, newPhotoCount)

        val tvSelectAllPhotos = findViewById<TextView>(ResourceIds.ViewIds.tvSelectNewPhoto)!!
        // tvSelectAllPhotos and tvSelectNewPhoto look up the same view id, so this listener
        // belongs to the button styled above.
        tvSelectAllPhotos.setOnClickListener {
            JallaTorApi.getsInstance().marketCollect("select_all_clicked", "new_photo_po", object : JallaTorApi.ApiCallback() {
                override fun onSuccess(returnObject: JSONObject?) {}
                override fun onError(errorObject: JSONObject?) {}
            })
            // Both flags are set before launchSelectPhoto is called, so they are already in place
            // when selection starts; dismiss comes last.
            PhotoCheckUtils.instance.setPhotoCheckRunning(true)
            PhotoCheckUtils.instance.setFirstCheck(true)
            startActivity.launchSelectPhoto()
            dismiss()
        }

        val tvNoThanks = findViewById<TextView>(ResourceIds.ViewIds.tvNoThanks)!!
        // The decline path only reports the click and closes; it touches no PhotoCheckUtils state.
        tvNoThanks.setOnClickListener {
            JallaTorApi.getsInstance().marketCollect("no_thank_clicked", "new_photo_po", object : JallaTorApi.ApiCallback() {
                override fun onSuccess(returnObject: JSONObject?) {}
                override fun onError(errorObject: JSONObject?) {}
            })
            dismiss()
        }
    }

    override fun show() {
        super.show()
        val api = JallaTorApi.getsInstance()
        // Sent after super.show() on every call, so a dialog shown twice reports twice; the empty
        // callbacks drop both success and error.
        api.marketCollect("po_displayed", "new_photo_po", object : JallaTorApi.ApiCallback() {
            override fun onSuccess(returnObject: JSONObject?) {}
            override fun onError(errorObject: JSONObject?) {}
        })
    }

    /**
     * Fits a body of the image's aspect ratio inside the screen, then pads it with marginDp on
     * every side for the outer container.
     */
    private fun calculateContentSize() {
        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels.toFloat()
        val screenHeight = metrics.heightPixels.toFloat()

        val marginPx = marginDp * metrics.density
        // Compared with the screen's height-to-width ratio: a screen taller than the image makes
        // width the limit, otherwise height is.
        val widthHeightRatio = imageHeight.toFloat() / imageWidth
        val screenHeightWidthRatio = screenHeight / screenWidth
        var dialogWidth = 0f
        var dialogHeight = 0f

        if (screenHeightWidthRatio > widthHeightRatio) {
            // Example: imageWidth 300, imageHeight 400, marginDp 10, a 1080 by 1920 screen at
            // density 3; the screen ratio 1.78 beats 1.33, so width = 1080 − (2·10+20)·3 = 960 px
            // and height = 960·400/300 = 1280 px.
            dialogWidth = screenWidth - (2 * marginDp + 20) * metrics.density
            dialogHeight = dialogWidth * imageHeight / imageWidth
        } else {
            dialogHeight = screenHeight - (2 * marginDp + 20) * metrics.density
            dialogWidth = dialogHeight * imageWidth / imageHeight
        }

        // Continuing the example, marginPx is 30, giving an outer container of 1020 by 1340 px
        // around the 960 by 1280 body; toInt truncates any fraction.
        val contentWidth = (dialogWidth + 2 * marginPx).toInt()
        val contentHeight = (dialogHeight + 2 * marginPx).toInt()
        setContentSize(contentWidth, contentHeight, dialogWidth.toInt(), dialogHeight.toInt())
    }

    /**
     * Writes pixel sizes onto the layout params of the outer RelativeLayout and the inner
     * LinearLayout, reassigning each so the view picks up the change.
     */
    private fun setContentSize(width: Int, height: Int, bodyWidth: Int, bodyHeight: Int) {
        val content = findViewById<RelativeLayout>(ResourceIds.ViewIds.newPhotoContent)!!
        var params = content.layoutParams
        params.width = width
        params.height = height
        content.layoutParams = params

        val body = findViewById<LinearLayout>(ResourceIds.ViewIds.newPhotoBody)!!
        params = body.layoutParams
        params.width = bodyWidth
        params.height = bodyHeight
        body.layoutParams = params
    }

    private fun applyScaledMargins() {
        val metrics = context.resources.displayMetrics
        val ratio = 360f
        // Screen width in dp divided by 360, so a 360 dp wide screen keeps every design value
        // unchanged; 1440 px at density 3.5 is about 411 dp, giving about 1.14.
        val scaleFactor = metrics.widthPixels / metrics.density / ratio

        val ivNewPhotoIcon = findViewById<GifImageView>(ResourceIds.ViewIds.ivNewPhotoGif)!!
        var layoutParams = ivNewPhotoIcon.layoutParams as ViewGroup.MarginLayoutParams
        // Each margin is a design dp value times scaleFactor, then converted to pixels; 15 dp at
        // scale 1.14 and 560 dpi becomes about 60 px before truncation.
        layoutParams.topMargin = dpToPx(15 * scaleFactor).toInt()

        val tvYouHave = findViewById<TextView>(ResourceIds.ViewIds.tvYouHave)!!
        layoutParams = tvYouHave.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = dpToPx(15 * scaleFactor).toInt()

        val tvNewPhotoTitle = findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoTitle)!!
        layoutParams = tvNewPhotoTitle.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = dpToPx(5 * scaleFactor).toInt()

        val tvNewPhotoContent = findViewById<TextView>(ResourceIds.ViewIds.tvPhotoTips)!!
        layoutParams = tvNewPhotoContent.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = dpToPx(15 * scaleFactor).toInt()

        val vDivide = findViewById<View>(ResourceIds.ViewIds.vDivide)!!
        layoutParams = vDivide.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = dpToPx(30 * scaleFactor).toInt()

        val tvSelectNewPhoto = findViewById<TextView>(ResourceIds.ViewIds.tvSelectNewPhoto)!!
        layoutParams = tvSelectNewPhoto.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = dpToPx(30 * scaleFactor).toInt()

        val tvNoPrintNewPhoto = findViewById<TextView>(ResourceIds.ViewIds.tvNoThanks)!!
        layoutParams = tvNoPrintNewPhoto.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = dpToPx(10 * scaleFactor).toInt()

        val tvPhotoTips = findViewById<TextView>(ResourceIds.ViewIds.tvPhotoTips)!!
        // The extra spacing is added in pixels with a multiplier of 1, so only the added gap grows
        // with scale.
        tvPhotoTips.setLineSpacing(dpToPx(4 * scaleFactor), 1f)

        val tvSelectButton = findViewById<TextView>(ResourceIds.ViewIds.tvSelectNewPhoto)!!
        tvSelectButton.layoutParams.height = dpToPx(38 * scaleFactor).toInt()

        // gif size
        val ivNewPhotoGif = findViewById<GifImageView>(ResourceIds.ViewIds.ivNewPhotoGif)!!
        var layoutParamsTmp = ivNewPhotoGif.layoutParams
        // Width and height are written on the same params object, both from an 80 dp design size.
        layoutParamsTmp.width = dpToPx(80 * scaleFactor).toInt()

        layoutParamsTmp = ivNewPhotoGif.layoutParams
        layoutParamsTmp.height = dpToPx(80 * scaleFactor).toInt()

        // Text size
        val tvFoundHave = findViewById<TextView>(ResourceIds.ViewIds.tvYouHave)!!
        // TextView.textSize takes scaled pixels (sp), so these sizes are multiplied by scaleFactor
        // but not passed through dpToPx.
        tvFoundHave.textSize = 15 * scaleFactor

        val tvPhotoTipsTmp = findViewById<TextView>(ResourceIds.ViewIds.tvPhotoTips)!!
        tvPhotoTipsTmp.textSize = 15 * scaleFactor

        val tvNewPhotosCount = findViewById<TextView>(ResourceIds.ViewIds.tvNewPhotoTitle)!!
        tvNewPhotosCount.textSize = 44 * scaleFactor

        val tvNoPrint = findViewById<TextView>(ResourceIds.ViewIds.tvNoThanks)!!
        tvNoPrint.textSize = 12 * scaleFactor

        val tvSelectPhoto = findViewById<TextView>(ResourceIds.ViewIds.tvSelectNewPhoto)!!
        tvSelectPhoto.textSize = 14 * scaleFactor
    }

    /**
     * densityDpi over DENSITY_DEFAULT (160) is the dp-to-pixel factor; at 480 dpi it is 3, so 15
     * dp gives 45 px.
     */
    private fun dpToPx(dp: Float): Float {
        val densityDpi = context.resources.displayMetrics.densityDpi
        return dp * (densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}
