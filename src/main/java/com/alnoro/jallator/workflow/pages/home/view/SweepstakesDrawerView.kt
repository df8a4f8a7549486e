/*
 * Builds a drawer that shows a sweepstakes banner above a list of linked entries, filled from a
 * SweepStake. updateView stores the SweepStake and, when the user is logged in and
 * isShowSweepstakes is set, shows the drawer, draws the banner and rebuilds the list; refresh
 * later redraws the banner from the stored object. The banner is an animated GIF while
 * HomeSettings.isEnabled is true, and a still image otherwise. Both come from downloaded files
 * when isAllFileDownload is set, and from bundled assets or resources when it is not. Taps on a
 * row or on the info button report a tracking event through JallaTorApi.
 */
package com.alnoro.jallator.workflow.pages.home.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.info.AccountManager
import com.alnoro.jallator.info.SweepStake
import com.alnoro.jallator.info.SweepStakeItem
import com.alnoro.jallator.main.ResourceIds
import com.alnoro.jallator.tools.PromoOverlayDialog
import com.alnoro.jallator.utilities.networking.JallaTorApi
import com.alnoro.jallator.workflow.pages.home.HomeSettings
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.fpfr.R
import com.zalrolix.imageloader.DisplayOptions
import com.zalrolix.imageloader.ImageLoader
import com.zalrolix.imageloader.ImageScaleType
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class SweepstakesDrawerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Last non-null SweepStake given to updateView; refresh and the info button do nothing while
     * it is null.
     */
    private var sweepstake: SweepStake? = null
    /**
     * Shared by the banner and every row: cached in memory but not on disk, decoded as RGB_565,
     * down-sampled by powers of two, with ic_empty shown while loading.
     */
    var optionsThumbnail: DisplayOptions? = null

    init {
        initView()
    }

    private fun initView() {
        optionsThumbnail = DisplayOptions.Builder()
            .showImageOnLoading(R.drawable.ic_empty)
            .cacheInMemory(true).cacheOnDisk(false)
            .considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565).build()
        // Attaching to this FrameLayout is what lets the findViewById calls below find the
        // inflated views.
        LayoutInflater.from(getContext())
            .inflate(R.layout.layout_sweepstakes_drawer, this, true)
        val mRecyclerView = findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerView)
        mRecyclerView!!.layoutManager = LinearLayoutManager(context)
        mRecyclerView!!.isNestedScrollingEnabled = false
        // The banner frame is 270 dp wide and its height is 522/802 of that width; a width of 810
        // px gives 810 * 522 / 802 = 527.2, truncated to 527.
        findViewById<View>(ResourceIds.ViewIds.flGif)!!.layoutParams.width =
            DeviceUtils.dipToPixels(context, 270f)
        findViewById<View>(ResourceIds.ViewIds.flGif)!!.layoutParams.height = (findViewById<View>(
            ResourceIds.ViewIds.flGif
        )!!.layoutParams.width * 522f / 802).toInt()
        addInfoButton()
    }

    private fun addInfoButton() {
        val infoBtn = ImageView(context)
        val infoLP: FrameLayout.LayoutParams
        findViewById<FrameLayout>(ResourceIds.ViewIds.flGif)!!.addView(infoBtn)
        // addView has already given the button FrameLayout.LayoutParams, which are edited in
        // place; for an 810 px frame the right margin is 810 * 0.018703243 = 15.1, truncated to 15
        // px.
        infoLP = infoBtn.layoutParams as FrameLayout.LayoutParams
        infoLP.rightMargin =
            (findViewById<View>(ResourceIds.ViewIds.flGif)!!.layoutParams.width * 0.018703243f).toInt()
        infoLP.width = DeviceUtils.dipToPixels(context, 50f)
        infoLP.height = DeviceUtils.dipToPixels(context, 50f)
        infoLP.gravity = Gravity.BOTTOM or Gravity.RIGHT
        infoBtn.setOnClickListener(InfoClickListener())
    }

    /**
     * A null argument changes nothing, not even visibility.
     */
    fun updateView(sweepstake: SweepStake?) {
        if (sweepstake == null) return
        this.sweepstake = sweepstake
        if (AccountManager.hasLogin() && sweepstake.isShowSweepstakes) {
            Logger.i("SweepstakesDrawer", " updateView VISIBLE")
            visibility = VISIBLE
            // The banner is drawn here only after HomeSettings.isLoaded is true; refresh draws it
            // without that check.
            if (HomeSettings.isLoaded) showGif(sweepstake)
            updateItemList(sweepstake)
        } else {
            Logger.i("SweepstakesDrawer", " updateView GONE")
            visibility = GONE
            findViewById<GifImageView>(ResourceIds.ViewIds.gifView)!!.setImageBitmap(null)
        }
    }

    private fun updateItemList(sweepstake: SweepStake) {
        val itemList = sweepstake.sweepStakeItemList
        // A null or empty item list leaves the previous adapter in place. Otherwise the list is
        // made 54 dp tall per row, so five items give 270 dp.
        if (itemList == null || itemList.size <= 0) return
        val recyclerView = findViewById<View>(ResourceIds.ViewIds.recyclerView)
        recyclerView!!.layoutParams.height = DeviceUtils.dipToPixels(context, 54f) * itemList.size
        findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerView)!!.adapter = SweepstakesAdapter(sweepstake)
        findViewById<RecyclerView>(ResourceIds.ViewIds.recyclerView)!!.adapter?.notifyDataSetChanged()
    }

    /**
     * Unlike updateView, it does not rebuild the list, and it does not clear the banner when
     * hiding the drawer.
     */
    fun refresh() {
        val stake = sweepstake ?: return
        if (AccountManager.hasLogin() && stake.isShowSweepstakes) {
            visibility = VISIBLE
            showGif(stake)
        } else {
            visibility = GONE
        }
    }

    /**
     * Picks one of four banner sources, then reports an enter_screen event, whichever branch ran.
     */
    private fun showGif(sweepstake: SweepStake) {
        Logger.i("SweepstakesDrawer", " showGif ")
        val animationName = sweepstake.sweepstakesBannerAnimation
        // Only a name ending in .gif, in any letter case, takes the animated path. Because
        // isEnabled is cleared at once, later calls take the still-image branches until something
        // sets it true again.
        if (HomeSettings.isEnabled && animationName != null && animationName.endsWith(
                ".gif",
                ignoreCase = true
            )
        ) { // The animated banner is shown only once
            HomeSettings.isEnabled = false
            // With downloaded files the GIF is read from sweepstakesBannerAnimationPath; otherwise
            // the asset named by defaultSweepstakesBannerAnimation is used. Each is played with a
            // loop count of 1.
            if (sweepstake.isAllFileDownload) {
                val filePath = sweepstake.sweepstakesBannerAnimationPath
                val drawable = GifDrawable(filePath)
                drawable!!.setLoopCount(1)
                findViewById<GifImageView>(ResourceIds.ViewIds.gifView)!!.setImageDrawable(drawable)
            } else {
                val purpleRainApp = PurpleRainApp.getLastInstance()
                val assetManager = purpleRainApp!!.assets
                val gifDrawable = GifDrawable(
                    assetManager,
                    sweepstake.defaultSweepstakesBannerAnimation
                )
                gifDrawable!!.setLoopCount(1)
                findViewById<GifImageView>(ResourceIds.ViewIds.gifView)!!.setImageDrawable(gifDrawable)
            }
        } else if (sweepstake.isAllFileDownload) {
            ImageLoader.getInstance().displayImage(
                "file://" + sweepstake.sweepstakesBannerPath,
                findViewById<GifImageView>(ResourceIds.ViewIds.gifView),
                optionsThumbnail
            )
        } else {
            findViewById<GifImageView>(ResourceIds.ViewIds.gifView)!!.setImageResource(
                sweepstake.defaultSweepstakesBannerRes
            )
        }
        val api = JallaTorApi.getsInstance()
        api!!.marketCollect("enter_screen", "drawer_sweepstakes", GifShownCallback())
    }

    /**
     * Binds one row for each entry in the list of the sweepstake it was built with.
     */
    inner class SweepstakesAdapter(private val mSweepstake: SweepStake) : RecyclerView.Adapter<SweepstakesAdapter.SweepstakesViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, index: Int): SweepstakesViewHolder {
            return inflateItemView(viewGroup, index)
        }

        override fun onBindViewHolder(holder: SweepstakesViewHolder, pos: Int) {
            bindItemView(holder, pos)
        }

        override fun getItemCount(): Int {
            return mSweepstake.sweepStakeItemList.size
        }

        fun bindItemView(holder: SweepstakesViewHolder, position: Int) {
            // Each entry is cast to SweepStakeItem, so an entry of any other type throws
            // ClassCastException here.
            val sweepstakeItem = mSweepstake.sweepStakeItemList[position] as SweepStakeItem
            (holder.itemView.findViewById<View>(ResourceIds.ViewIds.tvAppName) as TextView).text =
                sweepstakeItem.appName
            // The app icon comes from imgFilePath when all files are downloaded, and from localRes
            // otherwise.
            if (mSweepstake.isAllFileDownload) {
                ImageLoader.getInstance().displayImage(
                    "file://" + sweepstakeItem.imgFilePath,
                    holder.itemView.findViewById<View>(ResourceIds.ViewIds.ivAppIcon) as ImageView?,
                    optionsThumbnail
                )
            } else {
                (holder.itemView.findViewById<View>(ResourceIds.ViewIds.ivAppIcon) as ImageView).setImageResource(
                    sweepstakeItem.localRes
                )
            }
            loadIcon(
                holder.itemView.findViewById<View>(ResourceIds.ViewIds.ivDownload) as ImageView,
                sweepstakeItem,
                mSweepstake
            )
            (holder.itemView.findViewById<View>(ResourceIds.ViewIds.tvSubTitle) as TextView).visibility =
                if (sweepstakeItem.showSubTitle) VISIBLE else GONE
            (holder.itemView.findViewById<View>(ResourceIds.ViewIds.tvSubTitle) as TextView).text =
                sweepstakeItem.subTitle
            loadIcon(
                holder.itemView.findViewById<View>(ResourceIds.ViewIds.ivDownload) as ImageView,
                sweepstakeItem,
                mSweepstake
            )
            // A tap on the subtitle and a tap on the whole row both call openLink with the same
            // item.
            holder.itemView.findViewById<View>(ResourceIds.ViewIds.tvSubTitle)!!.setOnClickListener { view ->
                openLink(
                    sweepstakeItem,
                    holder
                )
            }
            holder.itemView.setOnClickListener { openLink(sweepstakeItem, holder) }
        }

        /**
         * A null link does nothing. Otherwise it reports click_sweepstakes_ plus the item name,
         * then opens the link with ACTION_VIEW; the NEW_TASK flag lets a non-Activity context
         * start it.
         */
        private fun openLink(
            sweepstakeItem: SweepStakeItem,
            holder: SweepstakesViewHolder
        ) {
            val link = sweepstakeItem.link
            if (link != null) {
                try {
                    val api = JallaTorApi.getsInstance()
                    api!!.marketCollect(
                        "click_sweepstakes_" + sweepstakeItem.name,
                        "drawer_sweepstakes",
                        ItemClickCallback()
                    )
                    val launchBrowser = Intent(Intent.ACTION_VIEW)
                    launchBrowser.data = Uri.parse(link)
                    launchBrowser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    holder.itemView.context.startActivity(launchBrowser)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * A need_show value of 1 selects the download icon, and any other value selects the
         * installed icon. Both come from files or from bundled resources, following the same
         * isAllFileDownload split as the banner.
         */
        fun loadIcon(
            imageView: ImageView,
            sweepStakeItem: SweepStakeItem,
            sweepStake: SweepStake
        ) {
            val name = sweepStakeItem.name
            if (sweepStake.isAllFileDownload) {
                if (sweepStakeItem.need_show == 1) {
                    ImageLoader.getInstance().displayImage(
                        "file://" + sweepStake.sweepstakesDownloadIconPath,
                        imageView,
                        optionsThumbnail
                    )
                } else {
                    ImageLoader.getInstance().displayImage(
                        "file://" + sweepStake.sweepstakesInstalledIconPath,
                        imageView,
                        optionsThumbnail
                    )
                }
            } else if (sweepStakeItem.need_show == 1) {
                imageView.setImageResource(sweepStake.sweepstakesDownloadIconDefault)
            } else {
                imageView.setImageResource(sweepStake.sweepstakesInstalledIconDefault)
            }
        }

        fun inflateItemView(parent: ViewGroup, viewType: Int): SweepstakesViewHolder {
            return SweepstakesViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_sweepstakes_drawer, parent, false)
            )
        }

        inner class SweepstakesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * Reports the info click and shows SweepstakesInfoDialog as a cancelable dialog.
     */
    private inner class InfoClickListener : OnClickListener {
        override fun onClick(v: View?) {
            val stake = sweepstake ?: return
            val api = JallaTorApi.getsInstance()
            api!!.marketCollect(
                "click_sweepstakes_info",
                "drawer_sweepstakes",
                InfoClickCallback()
            )
            // The cast requires this view's context to be an Activity; any other context throws
            // before the dialog is built.
            val dialog: PromoOverlayDialog = SweepstakesInfoDialog(
                stake,
                context as Activity, this
            )
            dialog.setCancelable(true)
            dialog.show()
        }
    }

    // The drawer's tracking events need no answer
    private class GifShownCallback : JallaTorApi.ApiCallback() {
        override fun onSuccess(returnObject: org.json.JSONObject?) {}
        override fun onError(errorObject: org.json.JSONObject?) {}
    }

    private class ItemClickCallback : JallaTorApi.ApiCallback() {
        override fun onSuccess(returnObject: org.json.JSONObject?) {}
        override fun onError(errorObject: org.json.JSONObject?) {}
    }

    private class InfoClickCallback : JallaTorApi.ApiCallback() {
        override fun onSuccess(returnObject: org.json.JSONObject?) {}
        override fun onError(errorObject: org.json.JSONObject?) {}
    }
}
