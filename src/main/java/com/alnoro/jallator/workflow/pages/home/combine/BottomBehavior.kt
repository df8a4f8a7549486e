/*
 * Positions a bottom panel and the head view above it inside a CoordinatorLayout, driven by the
 * progress of the ControlBehavior attached to the head view. The first dependent-view change
 * captures that ControlBehavior, the root layout and the named child views, then lays them out
 * once for the current state. After that, ControlBehavior pushes each progress value into
 * setProgress, which turns it into a pixel height for the bottom panel and hands it to
 * layoutViews. In step mode the head either fills the root or stops above a bottom strip of
 * heightRatio; otherwise the fixed heightRatio split is used throughout.
 */
package com.alnoro.jallator.workflow.pages.home.combine

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.alnoro.jallator.main.ResourceIds
import com.zalrolix.fpfr.R

class BottomBehavior : CoordinatorLayout.Behavior<View> {

    private lateinit var rootView: CoordinatorLayout
    private lateinit var headView: View
    private lateinit var bottomView: View
    private var bgImage: ImageView? = null
    private var fullBgImage: ImageView? = null
    private var mcBgImage: ImageView? = null
    /**
     * Fraction of the root height given to the bottom strip in the shrunk layout, read from the
     * styled attributes with 0.33 as the default.
     */
    private var heightRatio = 0.33f
    /**
     * When false, progress is ignored and both views always use the heightRatio split.
     */
    private var stepMode = true

    private lateinit var parentBehavior: ControlBehavior

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val a = context?.obtainStyledAttributes(attrs, ResourceIds.CombineStyleable.CombineBehavior)
        heightRatio = a?.getFloat(9, 0.33f) ?: 0.33f
        stepMode = a?.getBoolean(0, true) ?: true
        a?.recycle()
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency.id == R.id.headView
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Setup runs only on the first change, and the lateinit fields it fills are what
        // setProgress checks before doing any layout.
        if (!this::parentBehavior.isInitialized) {
            // Expects the head view to carry a ControlBehavior; any other behavior makes this cast
            // throw.
            this.parentBehavior = ((dependency.layoutParams) as CoordinatorLayout.LayoutParams).behavior as ControlBehavior
            this.rootView = parent
            this.headView = parent.findViewById<View>(R.id.headView)!!
            this.bottomView = parent.findViewById<View>(R.id.bottomView)!!
            this.fullBgImage = parent.findViewById<ImageView>(R.id.iv_bg_full)
            this.mcBgImage = parent.findViewById<ImageView>(R.id.iv_bg_mc)
            this.bgImage = parent.findViewById(R.id.bgView)
            selectHeight(parentBehavior.state)
        }
        return super.onDependentViewChanged(parent, child, dependency)
    }

    /**
     * Maps a discrete state to a bottom height: INIT and COLLAPSED give 0, HALF and EXPANDED give
     * the full root height, and SHRINK gives the ratio share, so a 1000 px root at 0.33 gives 330.
     */
    private fun selectHeight(state: Int) {
        if (stepMode) {
            when (state) {
                ControlBehavior.STATE_INIT -> layoutViews(0)
                ControlBehavior.STATE_COLLAPSED -> layoutViews(0)
                ControlBehavior.STATE_HALF -> layoutViews(rootView.height)
                ControlBehavior.STATE_EXPANDED -> layoutViews(rootView.height)
                ControlBehavior.STATE_SHRINK -> layoutViews((rootView.height * heightRatio).toInt())
            }
        } else {
            layoutViews((rootView.height * heightRatio).toInt())
        }
    }

    private fun layoutViews(progress: Int) {
        val headLp = headView.layoutParams as CoordinatorLayout.LayoutParams
        val bottomLp = bottomView.layoutParams as CoordinatorLayout.LayoutParams
        if (stepMode) {
            // INIT (-1) and COLLAPSED (0) both pass this check, so the head covers the whole root
            // and the full background is shown.
            if (parentBehavior.state <= ControlBehavior.STATE_COLLAPSED) {
                headView.layout(rootView.left, rootView.top, rootView.right, rootView.bottom)
                headLp.width = rootView.right - rootView.left
                headLp.height = rootView.bottom - rootView.top
                fullBgImage?.visibility = View.VISIBLE
                mcBgImage?.visibility = View.INVISIBLE
            } else {
                // The head ends where the bottom strip begins: with root bottom 1000, height 1000
                // and ratio 0.33 this gives 670.
                val headHeight = (rootView.bottom - rootView.height * heightRatio).toInt()
                headView.layout(rootView.left, rootView.top, rootView.right, headHeight)
                mcBgImage?.layout(rootView.left, rootView.top, rootView.right, headHeight)

                headLp.width = rootView.right - rootView.left
                headLp.height = headHeight - rootView.top
                (mcBgImage?.layoutParams as FrameLayout.LayoutParams).let {
                    it.width = rootView.right - rootView.left
                    it.height = headHeight
                }

                fullBgImage?.visibility = View.INVISIBLE
                mcBgImage?.visibility = View.VISIBLE
            }
        } else {
            val headHeight = (rootView.bottom - rootView.height * heightRatio).toInt()
            headView.layout(rootView.left, rootView.top, rootView.right, headHeight)
            mcBgImage?.layout(rootView.left, rootView.top, rootView.right, headHeight)
            headLp.width = rootView.right - rootView.left
            headLp.height = headHeight - rootView.top

            (mcBgImage?.layoutParams as FrameLayout.LayoutParams).let {
                it.width = rootView.right - rootView.left
                it.height = headHeight
            }

            mcBgImage?.visibility = View.VISIBLE
        }

        // The bottom panel grows upward from the root bottom by progress pixels, and its
        // background image is sized to the same height.
        bottomView.layout(rootView.left, rootView.bottom - progress, rootView.right, rootView.bottom)
        bottomLp.width = rootView.right - rootView.left
        bottomLp.height = progress - rootView.top
        bottomLp.topMargin = rootView.bottom - progress
        bgImage?.layout(0, 0, bottomView.width, progress)
    }

    fun setProgress(progress: Int) {
        // Before the first dependent-view change the views have not been captured, so progress
        // updates are dropped.
        if (!this::parentBehavior.isInitialized) {
            return
        }

        // Uses the same bands as ControlBehavior.updateState; on a 1000 px root at 0.33, progress
        // 200 gives 1000*200/400 = 500, 400 to 1399 gives 1000, and 1600 gives 1000 -
        // 0.67*200/400*1000 = 665. The 400 divisor is the width of the band from 1400 to 1800, so
        // the height falls linearly from full to 330 across it. From 1800 on, the height stays at
        // 330.
        val realProgress = if (stepMode) {
            if (progress < ControlBehavior.THRESHOLD_EXPANDED) {
                rootView.height * progress / ControlBehavior.THRESHOLD_EXPANDED
            } else if (ControlBehavior.THRESHOLD_EXPANDED <= progress && progress < ControlBehavior.THRESHOLD_HALF) {
                rootView.height
            } else if (ControlBehavior.THRESHOLD_HALF <= progress && progress < ControlBehavior.THRESHOLD_SHRINK) {
                (rootView.height - (1 - heightRatio) * (progress - ControlBehavior.THRESHOLD_HALF) / 400 * rootView.height).toInt()
            } else {
                (rootView.height * heightRatio).toInt()
            }
        } else {
            (rootView.height * heightRatio).toInt()
        }
        layoutViews(realProgress)
    }
}
