/*
 * Starts MyDialogActivity in a new task with the given title and message as extras, after setting
 * a short fade transition on the calling activity.
 */
package com.alnoro.jallator

import android.app.Activity
import android.content.Intent
import com.zalrolix.fpfr.R

fun startDialogActivity(context: Activity, title: String, msg: String) {
    Intent(context, MyDialogActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("title", title)
        putExtra("message", msg)

        context.overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short)
        context.startActivity(this)
    }
}
