/*
 * Wraps an AppLovin MAX rewarded ad behind the ApplovinAd interface, turning the SDK's listener
 * callbacks into a suspending load result and a stream of show events. loadAd clears earlier ad
 * info and errors, starts an SDK load, then suspends until a load callback sets the load state to
 * true or false. Display, click, reward, hide and revenue callbacks each launch a coroutine in the
 * class scope that emits onto the show flow returned by showAd. Callbacks write the ad info and
 * error fields while getters read them, hence the volatile markers.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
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

internal class ApplovinRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    private val versionParser: ApplovinVersionParser,
    override val requestId: String,
    private val disableAutoRetry: Boolean
) : ApplovinAd {
    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }

    private val adFormatType = AdFormatType.REWARD

    /**
     * Returns -1.0 while no ad info is held, that is before a successful load or after loadAd
     * resets it.
     */
    override val revenue: Double
        get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    /**
     * Uses the same -1 sentinel as revenue when no ad info is held.
     */
    override val latency: Long
        get() = maxAdInfo?.requestLatencyMillis ?: -1L

    override fun isReady(): Boolean =
        ad.isReady

    /**
     * For example, the message "No fill" with a latency of 1500 ms reads "No fill. Latency 1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    /**
     * Has no replay and no buffer, so an event emitted while nobody collects is dropped, and emit
     * suspends until every current collector has received it.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * Built on first use by loadAd, isReady or showAd, so both listeners are attached exactly once
     * before any load starts.
     */
    private val ad: MaxRewardedAd by lazy {
        val ad = if (versionParser.isVersionAtLeast(13, 2)) {
            MaxRewardedAd.getInstance(adUnitId)
        } else {
            MaxRewardedAd.getInstance(adUnitId, context)
        }
        ad.setListener(loadShowCallback)
        ad.setRevenueListener(revenueCallback)
        if (disableAutoRetry) {
            ad.setExtraParameter("disable_auto_retries", "true")
        }
        ad
    }

    /**
     * A null value means a load is still pending; the first non-null value is the result.
     */
    private val _loadState: MutableStateFlow<Boolean?> = MutableStateFlow(null)

    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    private val loadShowCallback = object : MaxRewardedAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            scope.launch {
                showFlow.emit(ShowEvent.Failed(this@ApplovinRewardedAd, error.message))
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(ShowEvent.Success(this@ApplovinRewardedAd))
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch { showFlow.emit(ShowEvent.Clicked(this@ApplovinRewardedAd)) }
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            scope.launch {
                showFlow.emit(ShowEvent.Reward(this@ApplovinRewardedAd))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(this@ApplovinRewardedAd))
            }
        }
    }

    private val revenueCallback = MaxAdRevenueListener {
        scope.launch { showFlow.emit(ShowEvent.Revenue(this@ApplovinRewardedAd)) }
    }

    override suspend fun loadAd(): Boolean {
        // Resetting to null first makes the wait below see only this load's outcome, not an
        // earlier true or false.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()
        // Suspends until a load callback fires, with no timeout of its own.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        ad.showAd(activity)
        // Callers should collect at once, since events emitted before collection begins are lost.
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // After cancellation, coroutines launched by later callbacks never run, so no further
        // events are emitted.
        scope.cancel()
    }
}
