/*
 * Builds the Handler that delivers callbacks on the thread that asked for them.
 */
package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper

object AndroidHandler {
    /**
     * Uses the calling thread's Looper, or the main Looper when the thread has none.
     */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
