/*
 * Writes the SDK's log lines to android.util.Log.
 */
package com.garsavan.ads.util

import android.util.Log

object GarsavanLogger {
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
