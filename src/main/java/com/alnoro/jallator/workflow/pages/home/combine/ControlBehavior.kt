/*
 * Holds a progress value from 0 to PROGRESS_END, turns it into one of four states and pushes each
 * change to the ViewBehavior and BottomBehavior children of the surrounding CoordinatorLayout.
 * Progress arrives either through setProgress or through startAnimation, which runs it linearly to
 * the end and then calls finishAnimation. Children are reached through the parent captured in
 * layoutDependsOn, so nothing is notified until the layout has queried this behavior.
 */
package com.alnoro.jallator.workflow.pages.home.combine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.alnoro.jallator.main.ResourceIds

class ControlBehavior : CoordinatorLayout.Behavior<View> {

	private var progress = 0
	private var stateListener: ScrollListener? = null
	private var parentLayout: CoordinatorLayout? = null
	/**
	 * Starts from the styled attribute or STATE_INIT, and is recomputed from progress only on the
	 * first update.
	 */
	var state = STATE_INIT
		private set

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
		val typedArray = context?.obtainStyledAttributes(attrs, ResourceIds.CombineStyleable.CombineBehavior)
		state = typedArray?.getInt(13, STATE_INIT) ?: STATE_INIT
		typedArray?.recycle()
	}

	fun startAnimation() {
		Handler().post {
			val offsetAnimator = ValueAnimator.ofInt(progress, PROGRESS_END)
			// The duration scales with the remaining distance: starting from 1000 gives
			// 3000*(1-0.5) = 1500 ms, and starting at the end gives 0.
			offsetAnimator.duration = (3000 * (1f - progress.toFloat() / PROGRESS_END)).toLong()
			offsetAnimator.interpolator = LinearInterpolator()
			offsetAnimator.addUpdateListener {
				// Each frame recomputes the state and relays the new progress to the children.
				progress = it.animatedValue as Int
				updateState()
			}
			offsetAnimator.addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					finishAnimation()
				}
			})
			offsetAnimator.start()
		}
	}

	fun finishAnimation() {
		// Snaps to the end and tells the listener, then recomputes the state 200 ms later instead
		// of at once.
		progress = PROGRESS_END
		stateListener?.onPositionChanged()
		Handler().postDelayed({
			updateState()
		}, 200)
	}

	fun setProgress(percent: Float) {
		// Maps a fraction onto the 0 to 2000 range, so 0.5 gives 1000, which lands in STATE_HALF.
		progress = (percent * 100 * 20).toInt()
		updateState()
	}

	override fun onTouchEvent(parent: CoordinatorLayout, child: View, ev: MotionEvent): Boolean {
		// Consumes every touch that reaches this child.
		return true
	}

	override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
		// Captures the parent for notifyChildren, while super decides the dependency itself.
		parentLayout = parent
		return super.layoutDependsOn(parent, child, dependency)
	}

	private fun updateState() {
		// Progress below 400 is COLLAPSED, 400 to 1399 is HALF, 1400 to 1799 is EXPANDED, and 1800
		// and above is SHRINK.
		state = when {
			progress < THRESHOLD_EXPANDED -> {
				STATE_COLLAPSED
			}
			THRESHOLD_EXPANDED <= progress && progress < THRESHOLD_HALF -> {
				STATE_HALF
			}
			THRESHOLD_HALF <= progress && progress < THRESHOLD_SHRINK -> {
				STATE_EXPANDED
			}
			else -> STATE_SHRINK
		}
		notifyChildren()
	}

	private fun notifyChildren() {
		parentLayout?.let {
			for (i in 0 until it.childCount) {
				val child = it.getChildAt(i)
				if (child?.layoutParams is CoordinatorLayout.LayoutParams) {
					val lp = child.layoutParams as CoordinatorLayout.LayoutParams
					// Only these two behavior types receive the raw progress, and children with
					// any other behavior are skipped.
					if (lp.behavior is ViewBehavior) {
						(lp.behavior as ViewBehavior).updateForOffset(progress)
					}
					if (lp.behavior is BottomBehavior) {
						(lp.behavior as BottomBehavior).setProgress(progress)
					}
				}
			}
		}
	}

	fun setListener(listener: ScrollListener) {
		this.stateListener = listener
	}

	companion object {
		const val STATE_COLLAPSED = 0
		const val STATE_HALF = 1
		const val STATE_EXPANDED = 2
		const val STATE_SHRINK = 3
		const val STATE_INIT = -1

		// Progress runs from 0 to PROGRESS_END; these thresholds split it into the states above.
		const val THRESHOLD_EXPANDED = 400
		const val THRESHOLD_HALF = 1400
		const val THRESHOLD_SHRINK = 1800
		const val PROGRESS_END = 2000
	}
}
