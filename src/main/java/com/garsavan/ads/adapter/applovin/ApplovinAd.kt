/*
 * The common face of the AppLovin interstitial and rewarded wrappers: a GarsavanAd that can load,
 * report its readiness and errors, and show itself as a flow of ShowEvents.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.flow.SharedFlow

interface ApplovinAd : GarsavanAd {
    fun isReady(): Boolean

    val loadErrorMsg: String?

    val showErrorMsg: String?

    /**
     * Suspends until the SDK reports the load; true on a fill.
     */
    suspend fun loadAd(): Boolean

    fun showAd(activity: Activity): SharedFlow<ShowEvent>

    fun destroy()
}

/**
 * Loads the ad and records the outcome as a sequential call: no message on a fill, the load error
 * otherwise.
 */
internal suspend fun ApplovinAd.awaitAdLoad(adFormatType: AdFormatType, adapter: ApplovinAdapter): Boolean {
    val isFilled = loadAd()
    GarsavanLogger.info("ApplovinAd", "$adFormatType ad with adUnitId: $adUnitId filled: $isFilled")
    adapter.trackAdSequentialCall(this, isFilled, if (isFilled) null else loadErrorMsg)
    return isFilled
}
