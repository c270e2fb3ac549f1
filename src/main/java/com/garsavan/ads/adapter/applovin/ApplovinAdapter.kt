/*
 * Loads, picks and shows AppLovin interstitial and rewarded ads, keeping one reusable ad object
 * per format and ad unit id. `initialize` stores the configured units, and then each `loadAd` call
 * does three things: it rewrites that format's unit order, starts loading every unit that is not
 * ready in parallel on the shared scope, and publishes one result into a StateFlow. `showAd` and
 * `isAdReady` then read the same instance maps, so which ad they choose depends on what earlier
 * loads left cached. Showing returns the ad's event flow and launches background watchers that
 * report show failures and revenue.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.createEmptyGarsavanAd
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.GarsavanLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf

class ApplovinAdapter internal constructor(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser
) {
    @Volatile
    private var interstitialLoadJob: Job? = null

    @Volatile
    private var rewardedLoadJob: Job? = null
    /**
     * Keyed by ad unit id; an entry is created on first use and then reused, so it keeps the
     * context and requestId of the call that created it.
     */
    private val interstitialInstances = mutableMapOf<String, ApplovinAd>()
    private val rewardedInstances = mutableMapOf<String, ApplovinAd>()
    /**
     * One repository is shared by every interstitial instance this adapter creates.
     */
    private val interstitialAdRepository = ApplovinInterstitialRepository(versionParser)
    /**
     * Every unit passed to `initialize` is stored here, and instances created later get
     * `autoRetryDisabled` true when their id appears in it.
     */
    private var autoRetryDisabledAdUnits = emptyList<AdUnit>()

    /**
     * Ad unit ids in the order of the latest `loadAd` list; `findHighestCpmAd` uses this order
     * when revenue cannot decide.
     */
    internal val interstitialAdUnitOrderList = mutableListOf<String>()
    internal val rewardedAdUnitOrderList = mutableListOf<String>()


    /**
     * Picks the first ready instance in map iteration order and records the check in the
     * background, sending empty strings and `isReady` false when nothing is ready.
     */
    fun isAdReady(adFormatType: AdFormatType): Boolean {
        val ad: ApplovinAd? = when (adFormatType) {
            AdFormatType.INTER -> interstitialInstances.values.firstOrNull { it.isReady() }
            AdFormatType.REWARD -> rewardedInstances.values.firstOrNull { it.isReady() }
        }
        scope.launch {
            eventsRepository.trackIsAdReady(
                requestId = ad?.requestId.orEmpty(),
                adFormat = ad?.adFormat.orEmpty(),
                networkName = ad?.networkName.orEmpty(),
                adUnitId = ad?.adUnitId.orEmpty(),
                isReady = ad != null
            )
        }

        return ad != null
    }

    fun initialize(adUnits: List<AdUnit>) {
        // Stored before the initializer runs, so instances created afterwards can see these units.
        autoRetryDisabledAdUnits = adUnits
        initializer(adUnits)
    }

    @Synchronized
    fun loadAd(
        adFormatType: AdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String
    ): StateFlow<Result<GarsavanAd>?> {
        createAdUnitOrderList(adFormatType, adUnits)

        // Null means still loading; it becomes the first published ad, or `noAdResult` once every
        // load has finished without one.
        val resultHolder = MutableStateFlow<Result<GarsavanAd>?>(value = null)
        val sdkKey = AppLovinSdk.getInstance(context).sdkKey
        GarsavanLogger.info(TAG, "Loading for $adFormatType with AppLovin key $sdkKey, has started")

        val block: suspend CoroutineScope.() -> Unit = {
            // Kick off loading for all ads at once in separate coroutines
            val adDeferred = mutableListOf<Deferred<Boolean>>()
            val cachedAds = mutableListOf<ApplovinAd>()

            adUnits.forEach { adUnit ->
                GarsavanLogger.info(TAG, "Loading $adFormatType ad with adUnitId: $adUnit")

                val ad = createOrGetAdInstance(adFormatType, adUnit.adUnitId, context, requestId)

                // Ads that are already ready are not reloaded; they only compete as cached
                // candidates.
                if (ad.isReady()) {
                    GarsavanLogger.info(
                        TAG,
                        "Already cached $adFormatType ad with adUnitId: ${ad.adUnitId}, cpm: ${ad.revenue * 1_000}"
                    )
                    cachedAds.add(ad)
                } else {
                    val deferredAd = startLoadingAdAsync(adFormatType, ad, adUnit.timeoutSecs.seconds)
                    adDeferred.add(deferredAd)

                    // `getCompleted()` is false when the load timed out or failed, so only a real
                    // fill is published; the cached-ad publish below assigns unconditionally and
                    // can replace an ad published here.
                    deferredAd.invokeOnCompletion { throwable ->
                        if (throwable == null) {
                            // If no ad has been published yet, publish the one that just loaded
                            if (resultHolder.value == null && deferredAd.getCompleted()) {
                                resultHolder.value = Result.success(ad)
                            }
                        } else if (throwable !is CancellationException) {
                            // A cancellation, such as the next `loadAd` cancelling this job, is
                            // ignored silently.
                            GarsavanLogger.warn(TAG, "Error loading $adFormatType ad with adUnitId: ${ad.adUnitId}. Reason $throwable")
                        }
                    }
                }
            }

            val adUnitOrderList = when (adFormatType) {
                AdFormatType.INTER -> interstitialAdUnitOrderList
                AdFormatType.REWARD -> rewardedAdUnitOrderList
            }
            // Publish the best cached ad (if any)
            findHighestCpmAd(cachedAds, adUnitOrderList)?.let {
                resultHolder.value = Result.success(value = it)
            }
            // Wait for all pending ads to finish loading
            adDeferred.awaitAll()

            if (resultHolder.value == null) {
                // Reached only after all pending loads have finished; with an empty `adUnits` list
                // this happens at once.
                resultHolder.value = noAdResult
            }
        }

        when (adFormatType) {
            AdFormatType.INTER -> {
                // Cancelling the old job also cancels its async loads, and it never sets
                // `noAdResult`, so a flow returned earlier can stay null.
                interstitialLoadJob?.cancel()
                interstitialLoadJob = scope.launch(block = block)
            }

            AdFormatType.REWARD -> {
                rewardedLoadJob?.cancel()
                rewardedLoadJob = scope.launch(block = block)
            }
        }

        return resultHolder.asStateFlow()
    }

    private fun createAdUnitOrderList(
        adFormatType: AdFormatType,
        adUnits: List<AdUnit>
    ) {
        val adUnitOrderList = when (adFormatType) {
            AdFormatType.INTER -> interstitialAdUnitOrderList
            AdFormatType.REWARD -> rewardedAdUnitOrderList
        }
        // Clearing first means units dropped from the new list no longer affect the order.
        adUnitOrderList.clear()
        adUnitOrderList.addAll(adUnits.map { it.adUnitId })
    }

    internal fun createOrGetAdInstance(
        adFormatType: AdFormatType,
        adUnitId: String,
        context: Context,
        requestId: String
    ) = when (adFormatType) {
        // `getOrPut` returns the existing instance for this id, so the other arguments only matter
        // the first time.
        AdFormatType.INTER -> interstitialInstances.getOrPut(key = adUnitId) {
            ApplovinInterstitialAd(
                adUnitId = adUnitId,
                interstitialRepository = interstitialAdRepository,
                context = context,
                requestId = requestId,
                disableAutoRetry = autoRetryDisabledAdUnits.any { it.adUnitId == adUnitId }

            )
        }

        AdFormatType.REWARD -> rewardedInstances.getOrPut(key = adUnitId) {
            ApplovinRewardedAd(
                context = context,
                adUnitId = adUnitId,
                versionParser = versionParser,
                requestId = requestId,
                disableAutoRetry = autoRetryDisabledAdUnits.any { it.adUnitId == adUnitId }
            )
        }
    }

    /**
     * The deferred is a child of the load job; for example, `timeoutSecs` of 10 allows 10 seconds.
     */
    private fun CoroutineScope.startLoadingAdAsync(adFormatType: AdFormatType, ad: ApplovinAd, timeout: Duration) = async {
        try {
            withTimeout(timeout) {
                ad.awaitAdLoad(adFormatType = adFormatType, adapter = this@ApplovinAdapter)
            }
        } catch (e: Exception) {
            // A cancelled load job, such as one that the next `loadAd` replaced, is no timeout.
            ensureActive()
            val loadFailureMsg = "Load timeout ($timeout) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, loadFailureMsg)
            trackAdSequentialCall(ad, isFilled = false, loadFailMessage = loadFailureMsg)

            false
        }
    }

    /**
     * Chooses among ready instances only, with the same ranking that `loadAd` uses for cached ads.
     */
    fun showAd(adFormatType: AdFormatType, activity: Activity): Flow<ShowEvent> {
        val ad: ApplovinAd? = when (adFormatType) {
            AdFormatType.INTER -> findHighestCpmAd(
                interstitialInstances.values.filter { it.isReady() },
                interstitialAdUnitOrderList
            )

            AdFormatType.REWARD -> findHighestCpmAd(
                rewardedInstances.values.filter { it.isReady() },
                rewardedAdUnitOrderList
            )
        }

        if (ad == null) {
            val errorMessage = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, message = errorMessage)
            // The caller still receives a flow, holding one `Failed` event built on an empty ad.
            return flowOf(ShowEvent.Failed(createEmptyGarsavanAd(), errorMessage))
        }

        val showFlow = ad.showAd(activity)

        // Each watcher waits for the first matching event and then records it;
        // `SCOPE_CLEANUP_TIMEOUT` ends the wait if that event never arrives.
        scope.launch {
            withTimeoutOrNull(SCOPE_CLEANUP_TIMEOUT) {
                showFlow.first { it is ShowEvent.Failed }
                trackAdShowFailed(ad)
            }
        }

        scope.launch {
            withTimeoutOrNull(SCOPE_CLEANUP_TIMEOUT) {
                showFlow.first { it is ShowEvent.Revenue }
                trackAdRevenueEvent(ad)
            }
        }

        return showFlow
    }

    /**
     * Revenue decides only when every ad has a positive value. For example, A with 0.002 and C
     * with 0.005 yields C. If B has 0 and the order is [B, A], the result is B at index 0. Ids
     * missing from the order rank last, and an empty list gives null.
     */
    internal fun findHighestCpmAd(loadedAds: List<ApplovinAd>, fallbackOrderList: List<String>): ApplovinAd? {
        if (loadedAds.any { it.revenue <= 0.0 }) {
            loadedAds.filter { it.revenue <= 0.0 }.forEach { applovinAd ->
                GarsavanLogger.info(
                    TAG,
                    "Network ${applovinAd.networkName} with adUnitId ${applovinAd.adUnitId} has no revenue info. Revenue: ${applovinAd.revenue}"
                )
            }

            // If there is any ad with no revenue info from the loaded ads, use the fallback order list to determine which one to show
            return loadedAds.minByOrNull { fallbackOrderList.indexOf(it.adUnitId).takeIf { index -> index != -1 } ?: Int.MAX_VALUE }
        } else {
            // If all ads have revenue info, use the highest one
            return loadedAds.maxByOrNull { it.revenue }
        }
    }

    /**
     * Fire-and-forget on `scope`; a null network name is sent as an empty string, and auto-retry
     * is always reported as disabled.
     */
    internal fun trackAdShowFailed(ad: ApplovinAd) = scope.launch {
        eventsRepository.trackAdShowFailed(
            requestId = ad.requestId,
            adFormat = ad.adFormat,
            networkName = ad.networkName ?: "",
            creativeId = ad.creativeId,
            isAutoRetryEnabled = false,
            errorInfo = ad.showErrorMsg,
            adUnitId = ad.adUnitId
        )
    }

    /**
     * `loadFailMessage` stays null for fills, and `cpm` and `latency` are taken from the ad as it
     * is at the time of the call.
     */
    internal fun trackAdSequentialCall(ad: GarsavanAd, isFilled: Boolean, loadFailMessage: String? = null) = scope.launch {
        eventsRepository.trackSequentialCall(
            requestId = ad.requestId,
            placementTag = ad.placementTag,
            adFormat = ad.adFormat,
            networkName = ad.networkName,
            adUnitId = ad.adUnitId,
            isFill = isFilled,
            errorInfo = loadFailMessage,
            cpm = ad.revenue,
            creativeId = ad.creativeId,
            isAutoRetryEnabled = false,
            latency = ad.latency
        )
    }

    internal fun trackAdRevenueEvent(ad: GarsavanAd) = scope.launch {
        eventsRepository.trackAdRevenue(
            requestId = ad.requestId,
            placementTag = ad.placementTag,
            adUnitId = ad.adUnitId,
            adFormat = ad.adFormat,
            networkName = ad.networkName ?: "",
            cpm = ad.revenue,
            creativeId = ad.creativeId,
            isAutoRetryEnabled = false
        )
    }

    companion object {
        private const val TAG = "ApplovinAdapter"
        /**
         * A single failure instance is shared by every load that ends without an ad.
         */
        internal val noAdResult = Result.failure<GarsavanAd>(Exception("No ad available"))
        /**
         * Five minutes bounds how long the show-event watchers stay alive.
         */
        internal val SCOPE_CLEANUP_TIMEOUT = 5.minutes
    }
}
