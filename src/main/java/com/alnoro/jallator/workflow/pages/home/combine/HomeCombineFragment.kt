/*
 * Shows a home screen whose middle section is an upsell promotion chosen by an UpsellPage value.
 * getInstance stores that value in the arguments, and onCreateView reads it back. onViewCreated
 * then calls showMcContent, which inflates the matching layout into the mcContainer frame, sets up
 * the header's ControlBehavior animation and attaches click handlers. switchMcType can swap the
 * content later without recreating the fragment. When the header reports a position change, the
 * current experiment id (or the type name) is saved to DataCache so the animation is not replayed
 * the next time that content is shown. onResume sends the view tracking events.
 */
package com.alnoro.jallator.workflow.pages.home.combine

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.alnoro.jallator.main.ResourceIds
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions.getMcType
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions.onEarnBonusClick
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions.onMcBannerClick
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions.onMcHomeClick
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions.onMcHomeShow
import com.alnoro.jallator.workflow.pages.home.combine.McHomeActions.sendMcHomeViewTrack
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils
import com.alnoro.jallator.workflow.pages.upsell.UpsellPage
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager
import com.alnoro.wrenda.commonlibrary.data.BaseApplication
import com.alnoro.wrenda.commonlibrary.data.DataCache
import com.zalrolix.fpfr.R
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking
import com.zalrolix.ui.DebouncedClickListener

class HomeCombineFragment : HomeBaseFragment(), ScrollListener {
    private var mcType = UpsellPage.Baseline
    /**
     * Key made of the type name followed by the current home banner URL, or by nothing when there
     * is no model or URL. With McMug and no URL the key is "McMug". This means a new banner URL
     * for the same type still counts as new content.
     */
    private var contentKey: String? = buildContentKey(mcType)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without arguments the fragment stays Baseline. An unknown stored name makes valueOf
        // throw.
        if (arguments != null) {
            // "param1" holds the UpsellPage name that getInstance stores.
            mcType = UpsellPage.valueOf(arguments?.getString("param1") ?: UpsellPage.Baseline.name)
            contentKey = buildContentKey(mcType)
        }
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Each listed promotion type gets its own layout. McNotebook, McMenuOthersPCU and McDynamic
     * share one layout, and every other value falls back to the baseline layout.
     */
    private fun getLayoutId(): Int {
        return when (mcType) {
            UpsellPage.McMug -> R.layout.fragment_homemc_mug_anim
            UpsellPage.McPOTomorrow -> R.layout.fragment_homemc_po_tomorrow_anim
            UpsellPage.McPOToday -> R.layout.fragment_homemc_po_today_anim
            UpsellPage.McBlanketFG -> R.layout.fragment_homemc_blanket_fg_anim
            UpsellPage.McGiftCard -> R.layout.fragment_homemc_giftcard_anim
            UpsellPage.McGiftCardNewYear -> R.layout.fragment_homemc_giftcard_newyear_anim
            UpsellPage.McDreamy -> R.layout.fragment_homemc_dreamy_anim
            UpsellPage.McDreamyUK -> R.layout.fragment_homemc_dreamyuk_anim
            UpsellPage.McCanvas -> R.layout.fragment_homemc_canvas_anim
            UpsellPage.McCanvasDeluxe -> R.layout.fragment_homemc_canvas_deluxe_anim
            UpsellPage.McMask -> R.layout.fragment_homemc_mask
            UpsellPage.McMagnet -> R.layout.fragment_homemc_magnet
            UpsellPage.McNotebook, UpsellPage.McMenuOthersPCU, UpsellPage.McDynamic -> R.layout.fragment_homemc_mcmenu_others
            else -> R.layout.fragment_home_baseline
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showMcContent(mcType)
    }

    /**
     * Reads the activity model again on every call, so the key always reflects the banner URL at
     * that moment.
     */
    private fun buildContentKey(mcType: UpsellPage): String {
        return "${mcType.name}${
            com.zalrolix.screens.mydeals.upsell.mc.McActivityManager.getInstance()
                .getActivityModel(null)?.homeBannerUrl ?: ""
        }"
    }

    fun switchMcType(mcType: UpsellPage) {
        // Rebuilds only when the key would change and the view already holds the container; before
        // onViewCreated, or for identical content, the call does nothing.
        if (contentKey != buildContentKey(mcType) && view?.findViewById<FrameLayout>(ResourceIds.ViewIds.mcContainer) != null) {
            onMcHomeShow(this, mcType)
            // Updating the arguments makes a recreated fragment restore the new type in
            // onCreateView.
            arguments?.putString("param1", mcType.name)
            showMcContent(mcType)
        }
    }

    private fun showMcContent(mcType: UpsellPage) {
        // Both fields must be set before anything else here, because getLayoutId and
        // isSameExperiment read the field rather than the parameter.
        this.mcType = mcType
        this.contentKey = buildContentKey(mcType)
        // Clearing first keeps exactly one content child after repeated switches.
        requireView().findViewById<FrameLayout>(ResourceIds.ViewIds.mcContainer)!!.removeAllViews()
        // Inflating with the container as parent but not attaching it gives the child the
        // container's layout params; it is added by hand on the next line.
        val mcContent = LayoutInflater.from(context).inflate(getLayoutId(), requireView().findViewById<FrameLayout>(ResourceIds.ViewIds.mcContainer), false)
        requireView().findViewById<FrameLayout>(ResourceIds.ViewIds.mcContainer)!!.addView(mcContent)

        // Only dedicated layouts get the animated header. Each of them must contain headView with
        // a ControlBehavior, otherwise the non-null assertion or the cast throws.
        if (mcType != UpsellPage.Baseline && getLayoutId() != R.layout.fragment_home_baseline) {
            val headView = mcContent.findViewById<View>(R.id.headView)!!
            val layoutParams = headView.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = layoutParams.behavior as ControlBehavior

            behavior.setListener(this)
            // For these banner types the animation follows the image load: progress resets when
            // loading starts, and the animation finishes and the view is tracked once the image
            // has loaded.
            if (mcType == UpsellPage.McMenuOthersPCU || mcType == UpsellPage.McNotebook) {
                val bannerView = mcContent.findViewById<UrlLoadImageView>(R.id.bannerView)!!
                bannerView.setOnLoadingEndListener(object : UrlLoadImageView.LoadingEndListener {
                    override fun onLoadStart() {
                        behavior.setProgress(0f)
                    }

                    override fun onLoadEnd() {
                        behavior.finishAnimation()
                        sendMcHomeViewTrack(mcType)
                    }
                })
                val model = com.zalrolix.screens.mydeals.upsell.mc.McActivityManager.getInstance()
                        .getActivityModel(null)
                bannerView.setUrl(
                        model?.homeBannerUrl)
            } else {
                // If this experiment was already seen, the header jumps to its final state instead
                // of replaying the animation.
                if (isSameExperiment()) {
                    behavior.finishAnimation()
                } else {
                    // Starting progress differs by type: the two PO types start halfway, the
                    // listed types start at 1, and all others start at 0.
                    if (mcType == UpsellPage.McPOTomorrow || mcType == UpsellPage.McPOToday) {
                        behavior.setProgress(0.5f)
                    } else if (mcType == UpsellPage.McMask || mcType == UpsellPage.McPopSocket ||
                            mcType == UpsellPage.McDynamic || mcType == UpsellPage.McMagnet) {
                        behavior.setProgress(1f)
                    } else {
                        behavior.setProgress(0f)
                    }
                    behavior.startAnimation()
                    markAnimationPlaying()
                }
            }
        }
        // The bottom, head and earn-bonus views are each optional, because not every layout
        // contains them; a missing view simply gets no listener.
        val bottomView = mcContent.findViewById<View>(R.id.bottomView)
        if(bottomView != null) {
            bottomView.setOnClickListener(object : DebouncedClickListener(1000) {
                override fun onDebouncedClick(v: View?) {
                    onMcBannerClick(this@HomeCombineFragment, mcType)
                }
            })
        }
        val headClickView = mcContent.findViewById<View>(R.id.headView)
        if(headClickView != null) {
            headClickView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onMcHomeClick(this@HomeCombineFragment, mcType)
                }
            })
        }
        val earnBonusView = mcContent.findViewById<View>(R.id.view_earnBonus)
        if(earnBonusView != null) {
            earnBonusView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onEarnBonusClick(this@HomeCombineFragment, mcType)
                }
            })
        }
    }

    // True when the stored experiment id (or stored type name) matches, so the animation was already shown
    private fun isSameExperiment(): Boolean {
        val model = McActivityManager.getInstance().getActivityModel(null)
        // With an experiment id, the check compares it case-insensitively with the stored value;
        // for example, a stored "exp7" matches "EXP7". A mismatch also resets all upsell products.
        // Without an id, the type name is compared case-sensitively with the stored value.
        return model?.experimentId?.let {
            val lastId = DataCache.instance().getString("last_mcitem_experiment_id", "")
            val same = it.equals(lastId, true)
            if (!same) {
                UpsellManager.getInstance().resetAllProducts()
            }
            same
        } ?: run {
            val cacheKey = DataCache.instance().getString("last_mcitem_experiment_id", "")
            TextUtils.equals(cacheKey, mcType.name)
        }
    }

    /**
     * Saving the id here is what makes isSameExperiment return true on the next showMcContent, so
     * the animation plays once per experiment or type.
     */
    override fun onPositionChanged() {
        val model = McActivityManager.getInstance().getActivityModel(null)
        if (model?.experimentId != null) {
            DataCache.instance().putString("last_mcitem_experiment_id", model.experimentId)
        } else {
            DataCache.instance().putString("last_mcitem_experiment_id", mcType.name)
        }
        onAnimationEnded()
    }

    override fun onResume() {
        super.onResume()
        // onMcHomeShow runs on every resume, before any tracking.
        onMcHomeShow(this, mcType)
        if (mcType == UpsellPage.McCanvasDeluxe) {
            sendMcHomeViewTrack(mcType)
            val burstView = requireView().findViewById<FrameLayout>(ResourceIds.ViewIds.mcContainer)!!.findViewById<ImageView>(R.id.img_burst)
            if (burstView != null) {
                burstView.setImageResource(HomeAnimatorUtils.getDeluxeBurstImageResID())
            }
            trackHomePainted("home_deluxe_painted")
        } else if (mcType == UpsellPage.McMenuOthersPCU || mcType == UpsellPage.McNotebook) {
            val bannerView = requireView().findViewById<FrameLayout>(ResourceIds.ViewIds.mcContainer)!!.findViewById<UrlLoadImageView>(R.id.bannerView)
            if (bannerView != null && bannerView.isLoaded) {
                sendMcHomeViewTrack(mcType)
            }
        } else if (mcType != UpsellPage.McPOWithoutHomeBanner){
            sendMcHomeViewTrack(mcType)
        }
    }

    private fun trackHomePainted(event: String) {
        // The background state takes priority over the hidden state. The type comes from getMcType
        // in McHomeActions, not from this fragment's field.
        val prefix = if (BaseApplication.wasInBackground) "background" else if (isHidden) "under_page" else "foreground"
        McMenuTracking.trackMcMenuHomePainted(getMcType(), event, prefix)
    }

    companion object {
        /**
         * Factory that stores the type under the "param1" argument key, which onCreateView reads
         * back.
         */
        @JvmStatic
        fun getInstance(mcType: UpsellPage): HomeCombineFragment {
            val fragment = HomeCombineFragment()
            val args = Bundle()
            args.putString("param1", mcType.name)
            fragment.arguments = args
            return fragment
        }
    }
}
