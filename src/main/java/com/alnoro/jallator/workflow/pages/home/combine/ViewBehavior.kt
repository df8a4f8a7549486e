/*
 * Moves and resizes an ImageView inside a CoordinatorLayout, and sets its alpha, visibility and
 * clip bounds, from a header view's state and a scroll offset. Styled attributes give start, mid
 * and end keyframes as fractions of the parent size, plus offset thresholds. The constructor fills
 * unset mid and end values from the ones that were set. The first dependent-view change captures
 * the parent, the child and the header's ControlBehavior, then lays the child out for the header's
 * current state. Until that has happened, updateForOffset returns at once; after it,
 * updateForOffset blends between keyframes across two offset bands.
 */
package com.alnoro.jallator.workflow.pages.home.combine

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.util.AttributeSet
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.zalrolix.fpfr.R


import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * CoordinatorLayout builds behaviors named in layout XML through this two-argument constructor.
 */
class ViewBehavior(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>(context, attrs) {
    private var clipFromBottom = false
    private var clipFromTop = false
    /**
     * Keyframe x and width are fractions of the parent width and y is a fraction of the parent
     * height; -1 marks an unset attribute.
     */
    private var startX = 0f
    private var startY = 0f
    private var startAlpha = 0f
    private var startWidth = 0f
    /**
     * Thresholds are fractions that are multiplied by 2000 (20 * 100) before they are compared
     * with offsets, so 0.7 means offset 1400.
     */
    private var startThreshold = 0f
    private var midThreshold = 0f
    private var fadeThreshold = 0f
    private var endThreshold = 0f
    private var midX = 0f
    private var midY = 0f
    private var midWidth = 0f
    private var midAlpha = 0f
    private var endX = 0f
    private var endY = 0f
    private var endWidth = 0f
    private var endAlpha = 0f
    /**
     * Setting either fixedHeight (pixels) or heightRatio (a fraction of the parent height)
     * replaces the aspect-ratio height; heightRatio wins when both are set.
     */
    private var fixedHeight = 0f
    private var heightRatio = 0f
    private var anchorId = -1
    private var scaleFromCenter = false
    private var fitOnDependent = false
    private var parentWidth = 0
    private var parentHeight = 0
    /**
     * These hold the child's own margins, captured on first layout before layoutChild overwrites
     * lp.leftMargin and lp.topMargin; -1 means not yet captured.
     */
    private var marginLeft = -1
    private var marginTop = -1
    private var marginRight = -1
    private var marginBottom = -1

    // Taken from the parent CoordinatorLayout on the first dependent-view change.
    private lateinit var childView: ImageView
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Whether this is initialized also tells the other methods whether the first dependent change
     * has happened yet.
     */
    private lateinit var parentBehavior: ControlBehavior

    init {
        // Attributes are read by raw styleable index; a null context throws here.
        val a = context!!.obtainStyledAttributes(attrs, R.styleable.ViewBehavior)
        startX = a.getFloat(23, -1f)
        startY = a.getFloat(24, -1f)
        startAlpha = a.getFloat(20, 1f)
        startWidth = a.getFloat(22, -1f)
        startThreshold = a.getFloat(21, 0f)
        val midXAttr = a.getFloat(17, -1f)
        val midYAttr = a.getFloat(18, -1f)
        val midWidthAttr = a.getFloat(16, -1f)
        val midAlphaAttr = a.getFloat(14, -1f)
        midThreshold = a.getFloat(15, 0f)
        fadeThreshold = a.getFloat(19, 0f)
        val endXAttr = a.getFloat(7, -1f)
        val endYAttr = a.getFloat(8, -1f)
        val endWidthAttr = a.getFloat(6, -1f)
        val endAlphaAttr = a.getFloat(2, -1f)
        // An end value falls back to mid, then to start; for example startX 0.1 with mid and end
        // unset gives endX 0.1.
        endX = pickPreferred(startX, midXAttr, endXAttr)
        endY = pickPreferred(startY, midYAttr, endYAttr)
        endWidth = pickPreferred(startWidth, midWidthAttr, endWidthAttr)
        endAlpha = pickPreferred(startAlpha, midAlphaAttr, endAlphaAttr)
        endThreshold = a.getFloat(5, 1f)
        clipFromTop = a.getBoolean(11, false)
        clipFromBottom = a.getBoolean(1, false)
        scaleFromCenter = a.getBoolean(25, false)
        // A mid value falls back only to start and never takes the end value.
        midX = pickOverride(startX, midXAttr, endXAttr)
        midY = pickOverride(startY, midYAttr, endYAttr)
        midWidth = pickOverride(startWidth, midWidthAttr, endWidthAttr)
        midAlpha = pickOverride(startAlpha, midAlphaAttr, endAlphaAttr)
        fixedHeight = a.getDimension(3, -1f)
        heightRatio = a.getFloat(4, -1f)
        fitOnDependent = a.getBoolean(10, false)
        anchorId = a.getResourceId(12, -1)
        a.recycle()
    }

    /**
     * The dependency is the anchor view when anchorId is set, otherwise the headView view.
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val headViewId = if (anchorId == -1) R.id.headView else anchorId
        return dependency.id == headViewId
    }

    /**
     * Only the first call captures views and lays out the child; later calls just return the base
     * result. The ControlBehavior is always read from headView, whatever anchorId is.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        if (!::parentBehavior.isInitialized) {
            coordinatorLayout = parent
            childView = (child as ImageView)
            parentWidth = parent.width
            parentHeight = parent.height
            val header = parent.findViewById<View>(R.id.headView)!!
            // The casts throw if headView lacks CoordinatorLayout params or a ControlBehavior.
            val headerBehavior = (header.layoutParams as CoordinatorLayout.LayoutParams).behavior as ControlBehavior
            parentBehavior = headerBehavior
            applyState(headerBehavior.state)
        }
        return super.onDependentViewChanged(parent, child, dependency)
    }

    /**
     * Snaps the child to the keyframe for a discrete header state, then removes any clip set by
     * updateForOffset.
     */
    private fun applyState(state: Int) {
        when (state) {
            ControlBehavior.STATE_INIT, ControlBehavior.STATE_COLLAPSED -> {
                // The child is hidden when any start threshold is set, matching updateForOffset,
                // which keeps it invisible until the offset passes that threshold.
                if (startThreshold > 0) childView.visibility = View.INVISIBLE
                layoutChild(xVal = startX, yVal = startY, widthVal = startWidth, alphaVal = startAlpha, state = state)
            }
            ControlBehavior.STATE_HALF -> {
                // The child is hidden only when the scaled start threshold exceeds 1400; for
                // example startThreshold 0.8 gives 1600.
                if (startThreshold * 20 * 100 > 1400) childView.visibility = View.INVISIBLE
                layoutChild(xVal = startX, yVal = startY, widthVal = startWidth, alphaVal = startAlpha, state = state)
            }
            ControlBehavior.STATE_EXPANDED -> {
                if (startThreshold * 20 * 100 > 1400) childView.visibility = View.INVISIBLE
                // Expanded uses the mid keyframe at full opacity and ignores midAlpha.
                layoutChild(xVal = midX, yVal = midY, widthVal = midWidth, alphaVal = 1f, state = state)
            }
            // A scaled start threshold of at least 1800 (startThreshold 0.9 or more) keeps the mid
            // keyframe; otherwise the end keyframe with endAlpha is used.
            ControlBehavior.STATE_SHRINK -> if (startThreshold * 20 * 100 >= 1800) {
                layoutChild(xVal = midX, yVal = midY, widthVal = midWidth, alphaVal = 1f, state = state)
            } else {
                layoutChild(xVal = endX, yVal = endY, widthVal = endWidth, alphaVal = endAlpha, state = state)
            }
        }
        ViewCompat.setClipBounds(childView, null)
    }

    /**
     * Places the child at absolute fractions of the parent or anchor size and also writes the
     * result into its layout params.
     */
    private fun layoutChild(xVal: Float, yVal: Float, widthVal: Float, alphaVal: Float, state: Int) {
        // Without a drawable, the parent dimensions supply the aspect ratio.
        val intrinsicWidth = (if (childView.drawable == null) parentWidth else childView.drawable.intrinsicWidth).toFloat()
        val intrinsicHeight = (if (childView.drawable == null) parentHeight else childView.drawable.intrinsicHeight).toFloat()
        val lp = childView.layoutParams as CoordinatorLayout.LayoutParams

        if (marginLeft < 0) marginLeft = lp.leftMargin
        if (marginTop < 0) marginTop = lp.topMargin
        if (marginRight < 0) marginRight = lp.rightMargin
        if (marginBottom < 0) marginBottom = lp.bottomMargin

        var anchorLeft = 0
        var anchorTop = 0
        // With an anchor, the position is offset by the anchor's margins, and parentWidth and
        // parentHeight take the anchor's layout-param size, which updateForOffset then also uses.
        if (anchorId != -1) {
            val anchor = coordinatorLayout.findViewById<ImageView>(anchorId)!!
            val ap = anchor.layoutParams as CoordinatorLayout.LayoutParams
            anchorLeft = ap.leftMargin
            anchorTop = ap.topMargin
            parentWidth = ap.width
            parentHeight = ap.height
        }

        // For example, parentWidth 1000, widthVal 0.5 and margins 20 and 30 give 450.
        val targetWidth = parentWidth * widthVal - marginLeft - marginRight
        val targetHeight = if (hasFixedSize()) {
            if (heightRatio != -1f) parentHeight * heightRatio else fixedHeight
        } else {
            // With an aspect-preserving height, a width of 450 and a 200x100 drawable give 225.
            targetWidth * intrinsicHeight / intrinsicWidth
        }

        val targetX = anchorLeft + (parentWidth * xVal).toInt()
        val targetY = anchorTop + (parentHeight * yVal).toInt()

        // Left and top include the captured margins, and the params are updated to match.
        childView.layout(targetX + marginLeft, targetY + marginTop, (targetX + targetWidth).toInt(), (targetY + targetHeight).toInt())
        lp.leftMargin = targetX + marginLeft
        lp.topMargin = targetY + marginTop
        lp.width = targetWidth.toInt()
        lp.height = targetHeight.toInt()
        childView.alpha = alphaVal
    }

    /**
     * Below the scaled start threshold the child is hidden. Up to the mid threshold it blends from
     * start to mid. Between the fade and end thresholds it blends from mid to end. In the gap
     * between those bands, or past the end threshold but below PROGRESS_END, it is left as it was.
     */
    fun updateForOffset(offset: Int) {
        if (!::parentBehavior.isInitialized) return

        // An animated GIF plays only above offset 1800 and is stopped at or below it; the cast
        // requires a GifDrawable.
        if (childView is GifImageView) {
            if (offset <= 1800) {
                (childView.drawable as GifDrawable).stop()
            } else {
                (childView.drawable as GifDrawable).start()
            }
        }
        // Offsets at or past PROGRESS_END use the shrink keyframe, which also clears the clip.
        if (offset >= ControlBehavior.PROGRESS_END) {
            applyState(ControlBehavior.STATE_SHRINK)
            return
        }

        val offsetF = offset.toFloat()
        val start: Float
        val end: Float
        val fromFraction: Float
        val toFraction: Float
        val fromX: Float
        val toX: Float
        val fromY: Float
        val toY: Float
        val fromWidthFraction: Float
        val toWidthFraction: Float

        if (offsetF <= startThreshold * 20 * 100) {
            childView.visibility = View.INVISIBLE
            return
        }
        if (offsetF <= midThreshold * 20 * 100) {
            childView.visibility = View.VISIBLE
            start = startThreshold * 20 * 100
            end = midThreshold * 20 * 100
            fromFraction = startAlpha
            toFraction = midAlpha
            fromX = startX
            toX = midX
            fromY = startY
            toY = midY
            fromWidthFraction = startWidth
            toWidthFraction = midWidth
        } else {
            // Offsets outside the band from fade to end, exclusive at fade and inclusive at end,
            // leave the view untouched.
            if (!(offsetF > fadeThreshold * 20 * 100 && offsetF <= endThreshold * 20 * 100)) return
            // The band starts at the larger of the fade and start thresholds, which keeps the
            // fraction from going negative.
            start = fadeThreshold.coerceAtLeast(startThreshold) * 20 * 100
            end = endThreshold * 20 * 100
            fromFraction = midAlpha
            toFraction = endAlpha
            fromX = midX
            toX = endX
            fromY = midY
            toY = endY
            fromWidthFraction = midWidth
            toWidthFraction = endWidth
        }
        // Equal bounds would divide by zero.
        if (end == start) return

        // For example, a band of 1000..2000 and offset 1250 give fraction 0.25, so alpha blending
        // from 1 to 0 gives 0.75.
        val fraction = (offsetF - start) / (end - start)
        childView.visibility = View.VISIBLE
        childView.alpha = fromFraction + (toFraction - fromFraction) * fraction

        val intrinsicWidth = (if (childView.drawable == null) parentWidth else childView.drawable.intrinsicWidth).toFloat()
        val intrinsicHeight = (if (childView.drawable == null) parentHeight else childView.drawable.intrinsicHeight).toFloat()

        val targetWidth = parentWidth * ((toWidthFraction - fromWidthFraction) * fraction + fromWidthFraction)
        // The fixed height applies only past the fade threshold; below it the height follows the
        // aspect ratio.
        val targetHeight = if (hasFixedSize() && offsetF > fadeThreshold * 20 * 100) {
            if (heightRatio != -1f) parentHeight * heightRatio else fixedHeight
        } else {
            targetWidth * intrinsicHeight / intrinsicWidth
        }

        // baseHeight is the aspect height at the band's starting width unless fixed size and
        // fitOnDependent are both set; currentHeight moves from it toward targetHeight by the
        // fraction.
        val baseHeight = if (!hasFixedSize() || !fitOnDependent) parentWidth * fromWidthFraction * intrinsicHeight / intrinsicWidth else targetHeight
        val currentHeight = baseHeight + (targetHeight - baseHeight) * fraction

        // Scaling from the center grows a box around the start position with half-extents scaled
        // by the fraction, so at fraction 0 it collapses to a point.
        if (scaleFromCenter && isBelowFadeLimit(offset)) {
            val baseX = fromX * parentWidth
            val centerX = baseX + targetWidth / 2
            val centerY = fromY * parentHeight + currentHeight / 2
            val halfW = targetWidth * fraction / 2
            val halfH = currentHeight * fraction / 2
            childView.layout((centerX - halfW + marginLeft).toInt(), (centerY - halfH + marginTop).toInt(), (centerX + halfW - marginRight).toInt(), (centerY + halfH - marginBottom).toInt())
        } else {
            // Linear blend of position; the margins inset the box on all four sides.
            val left = ((fromX + (toX - fromX) * fraction) * parentWidth).toInt()
            val top = ((fromY + (toY - fromY) * fraction) * parentHeight).toInt()
            val right = (left + targetWidth).toInt()
            val bottom = (top + currentHeight).toInt()
            childView.layout(left + marginLeft, top + marginTop, right - marginRight, bottom - marginBottom)
        }

        // clipFromTop reveals the child from the left as the fraction grows, and clipFromBottom
        // reveals it upward from the bottom. Only one of them applies, clipFromTop first, and only
        // below the fade limit.
        if (clipFromTop && isBelowFadeLimit(offset)) {
            val clipRect = Rect(0, 0, (targetWidth * fraction).toInt(), currentHeight.toInt())
            ViewCompat.setClipBounds(childView, clipRect)
        } else if (clipFromBottom && isBelowFadeLimit(offset)) {
            val clipRect = Rect(0, ((1 - fraction) * currentHeight).toInt(), targetWidth.toInt(), currentHeight.toInt())
            ViewCompat.setClipBounds(childView, clipRect)
        }
    }

    /**
     * Fixed size means heightRatio or fixedHeight is set.
     */
    private fun hasFixedSize(): Boolean = heightRatio != -1f || fixedHeight != -1f

    /**
     * True when no fade threshold is set or the offset is still below its scaled value;
     * fadeThreshold 0.5 means below 1000.
     */
    private fun isBelowFadeLimit(offset: Int): Boolean = fadeThreshold == 0f || offset < fadeThreshold * 20 * 100

    private fun pickOverride(base: Float, mid: Float, end: Float): Float = if (mid != -1f) mid else base

    private fun pickPreferred(base: Float, mid: Float, end: Float): Float = if (end != -1f) end else if (mid != -1f) mid else base
}
