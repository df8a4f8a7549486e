package com.alnoro.jallator.tools.photocheck

import com.alnoro.jallator.tools.PhotoCheckUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren

/**
 * The coroutine scope the new-photo check runs in. Once an order is placed the photos counted
 * "since the last order" are stale, so the payment screen cancels the checks still running.
 */
object PhotoCheckCoroutine {

    @JvmStatic
    fun current(): CoroutineScope = PhotoCheckUtils

    /** Cancels the jobs running in scope; the scope stays usable for later checks. */
    @JvmStatic
    fun clear(scope: CoroutineScope) {
        scope.coroutineContext.cancelChildren()
    }
}
