/*
 * Stand-in for AppLovin MAX full-screen ads (the ad service is not rebuilt here). A unit fills from
 * the inventory file named by the setting applovin.inventory, one line per unit:
 * "unitId,network,revenue,creativeId"; any other unit fails with "No fill". Every callback comes
 * later on the main Looper, never inside the call. Showing a ready ad gives displayed, revenue,
 * (rewarded) reward and hidden, and the ad is no longer ready.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import java.io.File

abstract class MaxFullscreenAd(private val adUnitId: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null

    @Volatile
    private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String) {
        // The stand-in never retries a load, so "disable_auto_retries" changes nothing here.
    }

    fun loadAd() {
        val startedAt = System.currentTimeMillis()
        mainHandler.post {
            val latency = System.currentTimeMillis() - startedAt
            val entry = readInventory()[adUnitId]
            if (entry == null) {
                listener?.onAdLoadFailed(adUnitId, MaxError("No fill", latency))
            } else {
                val ad = MaxAd(adUnitId, entry[1], entry[2].toDouble(), null, entry[3], latency)
                loadedAd = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    fun showAd(activity: Activity) {
        val ad = loadedAd
        loadedAd = null
        mainHandler.post {
            val listener = listener ?: return@post
            if (ad == null) {
                listener.onAdDisplayFailed(MaxAd(adUnitId, null, 0.0, null, null, 0), MaxError("Ad not ready", 0))
                return@post
            }
            listener.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            if (listener is MaxRewardedAdListener) {
                listener.onUserRewarded(ad, MaxReward())
            }
            listener.onAdHidden(ad)
        }
    }

    private fun readInventory(): Map<String, List<String>> {
        val file = System.getProperty("applovin.inventory")?.let { File(it) }?.takeIf { it.isFile } ?: return emptyMap()
        return file.readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split(',').map { it.trim() } }
            .associateBy { it[0] }
    }
}

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAd(adUnitId) {
    constructor(adUnitId: String, context: Context) : this(adUnitId)
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId) {
    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        @JvmStatic
        @Synchronized
        fun getInstance(adUnitId: String): MaxRewardedAd = instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd = getInstance(adUnitId)
    }
}
