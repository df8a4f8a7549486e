package com.zalrolix.ui

import android.view.View

import java.util.Calendar

/**
 * Click listener that ignores repeat press of the view. The view is blocked for [intervalMillis] millis.
 */
abstract class DebouncedClickListener(private val intervalMillis: Int = 3000) : View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        // lastClickTime starts at 0, so the first click always passes. Rejected clicks do not
        // restart the window; only accepted ones do.
        val now = Calendar.getInstance().timeInMillis
        if (now - lastClickTime > intervalMillis) {
            lastClickTime = now
            onDebouncedClick(v)
        }
    }

    protected abstract fun onDebouncedClick(v: View?)
}
