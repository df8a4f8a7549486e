package com.zalrolix.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

/**
 * 构建2个状态下的文字颜色
 * @param selected Int 可用状态下文字颜色
 * @param normal Int 其他状态下文字颜色
 * @return ColorStateList
 */
fun createColorStateList(selected: Int, normal: Int): ColorStateList {
    // ColorStateList uses the first matching state set. The empty set matches everything, so it
    // must come last or `normal` would always win.
    val colors = intArrayOf(selected, normal)
    val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
    return ColorStateList(states, colors)
}

/**
 * 指定外部颜色，边框颜色，圆角，边框粗细（单位 px ）来创建一个 Drawable
 * @param color Int
 * @param border Int
 * @param radius Float
 * @param strokeWidth Int
 * @return Drawable
 */
fun getDrawable(color: Int, border: Int, radius: Float, strokeWidth: Int): Drawable {
    val drawable = GradientDrawable()
    drawable.setColor(color)
    drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT)
    drawable.cornerRadius = radius
    // strokeWidth is in px. A width of 0 leaves no visible border.
    drawable.setStroke(strokeWidth, border)
    return drawable
}

/**
 * 传入不同状态下的drawable，以构建一个根据状态改变而改变的drawable
 * @param normalDrawable Drawable 可用状态下的背景
 * @param pressDrawable Drawable 按住下的背景
 * @param disable Drawable 不可用的背景
 * @return StateListDrawable?
 */
fun getSelectorDrawable(
    normalDrawable: Drawable,
    pressDrawable: Drawable?,
    disable: Drawable?
): StateListDrawable? {
    val drawable = StateListDrawable()
    // The first matching state is used, so pressed+enabled goes before enabled, and the catch-all
    // goes last.
    pressDrawable?.let {
        drawable.addState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed), it)
    }
    drawable.addState(intArrayOf(android.R.attr.state_enabled), normalDrawable)
    // With disable null, a disabled view matches no state and draws nothing. The result is never
    // null.
    disable?.let {
        drawable.addState(intArrayOf(), it)
    }
    return drawable
}
