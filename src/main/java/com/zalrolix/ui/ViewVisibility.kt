package com.zalrolix.ui

import android.view.View

/**
 * 设置View可见性，作用目的为方便批量调用visibility为[android.view.View.GONE]
 * @param view Array<out View?>
 */
fun makeViewsGone(vararg view: View?) {
    // Null entries are skipped, so optional views can be passed directly.
    view.forEach {
        it?.visibility = View.GONE
    }
}

/**
 * 设置View可见性，作用目的为方便批量调用visibility为[android.view.View.VISIBLE]
 * @param view Array<out View?>
 */
fun makeViewsVisible(vararg view: View?) {
    view.forEach {
        it?.visibility = View.VISIBLE
    }
}

/**
 * 将 Boolean 转化为 [android.view.View.VISIBLE] / [android.view.View.INVISIBLE] / [android.view.View.GONE]
 * @receiver Boolean
 * @param gone Boolean
 * @return Int
 */
fun Boolean.toVisibility(gone: Boolean = true): Int = when (this) {
    // For example, false.toVisibility() is GONE, false.toVisibility(false) is INVISIBLE, and true
    // is always VISIBLE.
    true -> View.VISIBLE
    false -> if (gone) View.GONE else View.INVISIBLE
}
