/*
 * Wraps a MAX interstitial from the repository and turns its SDK callbacks into a suspend load
 * result and a flow of show events. loadAd clears the per-load info, starts the SDK load and
 * suspends on a state flow that the load callbacks set to true or false. showAd returns a shared
 * flow that the display, click, hide and revenue callbacks emit into through coroutines on an
 * unconfined scope. The SDK ad is fetched and given its listeners on first use, and destroy
 * cancels the scope so later callbacks emit nothing.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ApplovinInterstitialAd(
    override val adUnitId: String,
    private val interstitialRepository: ApplovinInterstitialRepository,
    context: Context,
    override val requestId: String,
    private val disableAutoRetry: Boolean
) : ApplovinAd {

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    override val adFormat: String
        get() = adFormatType.name

    private val adFormatType = AdFormatType.INTER

    /**
     * With no replay or buffer, emit suspends until every current collector takes the event, and
     * events emitted while nobody collects are lost.
     */
    internal val showFlow: MutableSharedFlow<ShowEvent> = MutableSharedFlow()

    /**
     * Listeners and the retry flag are attached once, on the first access from isReady, loadAd or
     * showAd.
     */
    private val ad = lazy {
        val interstitialAd = interstitialRepository.getOrCreate(adUnitId, context)
        interstitialAd.setListener(loadShowCallback)
        interstitialAd.setRevenueListener(revenueCallback)
        if (disableAutoRetry)
            interstitialAd.setExtraParameter("disable_auto_retries", "true")
        interstitialAd
    }

    /**
     * Null means a load is still pending, and loadAd waits until this holds true or false.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)

    override fun isReady(): Boolean = ad.value.isReady

    /**
     * Returns -1 as a marker when no ad info is held, for example after a failed load.
     */
    override val revenue: Double get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String? get() = maxAdInfo?.networkName

    override val placementTag: String? get() = maxAdInfo?.placement

    override val creativeId: String? get() = maxAdInfo?.creativeId

    override val latency: Long get() = maxAdInfo?.requestLatencyMillis ?: -1

    override val loadErrorMsg: String? get() {
        return maxAdLoadErrorInfo?.let {
            // A latency of 1500 ms prints as 1.5s in the message.
            val latency = it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)
            "${it.message}. Latency $latency"
        }
    }

    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message

    // Suspends until the load callbacks report success or failure.
    override suspend fun loadAd(): Boolean {

        // Resetting before the SDK call keeps a stale result from the previous load from
        // satisfying first() at once.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null

        ad.value.loadAd()
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        ad.value.showAd(activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        scope.cancel()
    }

    /**
     * With the unconfined dispatcher, each emit starts on the thread that delivered the SDK
     * callback.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    private val loadShowCallback = object : MaxAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {

            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            scope.launch { showFlow.emit(ShowEvent.Failed(this@ApplovinInterstitialAd, error.message)) }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            // Replacing the info here lets the getters report on the ad that was shown.
            maxAdInfo = maxAd
            scope.launch { showFlow.emit(ShowEvent.Success(this@ApplovinInterstitialAd)) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch { showFlow.emit(ShowEvent.Clicked(this@ApplovinInterstitialAd)) }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch { showFlow.emit(ShowEvent.Hidden(this@ApplovinInterstitialAd)) }
        }
    }

    private val revenueCallback = MaxAdRevenueListener {
        // The event only carries this wrapper, so collectors read the amount through revenue.
        scope.launch { showFlow.emit(ShowEvent.Revenue(this@ApplovinInterstitialAd)) }
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
