/*
 * Accessibility helpers for Views. Both View extensions do nothing unless the view is non-null and
 * the system AccessibilityManager reports accessibility as enabled. One sets the node's class name
 * and description; the other sends a spoken announcement through the view's parent. The two string
 * helpers add a button-name resource to the end of a text and read resources from AppConfig's
 * application.
 */
package com.zalrolix.accessibility

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

import com.alnoro.wrenda.commonlibrary.R
import com.alnoro.wrenda.commonlibrary.data.AppConfig

/**
 * 设置一个View类型和它提供的文本描述，以便无障碍软件获取。
 * @receiver View?
 * @param className String
 * @param contentDescription String
 */
fun View?.setCustomViewDescription(className: String?, contentDescription: String?) {
    this ?: return

    // Checked at call time, so a view set up while accessibility is off gets no delegate, even if
    // accessibility is turned on later.
    if (!isADAMode()) return

    // Replaces any delegate the view already had.
    accessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            // Super fills in the default node info first. The two assignments then override it, so
            // null arguments leave those fields null.
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = className
            info.contentDescription = contentDescription
        }
    }
}

/**
 * 自定义发送一个 Accessibility Event 来读出内容
 * @receiver View?
 * @param message String
 */
fun View?.sendCustomEvent(message: String?) {
    this ?: return

    if (!isADAMode()) return

    val parent = parent
    // A view with no parent sends nothing.
    if (parent != null) {
        val event = AccessibilityEvent.obtain().apply {
            eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
        }
        // Fills the event's source details from this view before the message is added.
        onInitializeAccessibilityEvent(event)
        event.text.add(message)
        parent.requestSendAccessibilityEvent(this, event)
    }
}

/**
 * 判断当前是否启动了无障碍模式
 * @receiver View?
 * @return Boolean
 */
fun View?.isADAMode(): Boolean {
    if (this == null) return false

    // A null context or a missing service yields false.
    val am: AccessibilityManager? = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
    return am?.isEnabled ?: false
}

/**
 * 增加在后面加入 button,然后返回
 * @param stringResId Int
 */
fun addButtonForContentDescription(stringResId: Int): String {
    val app = AppConfig.getApplication()
    // The strings are joined with no separator, e.g. "Save" followed directly by the button-name
    // text.
    return app.resources.getString(stringResId) + app.resources.getString(R.string.TXT_BUTTON_NAME)
}

/**
 * 增加在后面加入 button,然后返回
 * @param content String
 */
fun addButtonForContentDescription(content: String): String {
    val app = AppConfig.getApplication()
    return content + app.resources.getString(R.string.TXT_BUTTON_NAME)
}
