/*
 * GarsavanAds is a process-wide singleton that Unity calls into to initialize the ad SDK and to load
 * and show interstitial and rewarded ads. initialize checks its inputs, builds the repositories,
 * adapter and one loader per format, then starts runInitialization in a coroutine. Ad calls are
 * only allowed once _initializationState is NORMAL. Loads go through the matching AdLoader. Shows
 * turn the adapter's event flow into callbacks posted through a Handler, and record clicks, hides
 * and failures in the events repository.
 */
package com.garsavan.ads

import android.os.Handler

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdLoader
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.ads.util.TestUserUtil
import com.unity3d.player.UnityPlayer

import java.util.Locale
import java.util.TimeZone

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Garsavan Ads SDK for Android
 *
 * Manages ad loading and showing through the AppLovin adapter.
 *
 * For Unity integration, use static methods for ad operations and static properties for state observation.
 */
object GarsavanAds {

    private const val TAG = "GarsavanAds"

    /**
     * Used as the failure reason for load and show when the state is HOLDOUT.
     */
    internal const val USER_IN_HOLDOUT_MSG = "User in holdout group"
    /**
     * Used as the failure reason for load and show while the state is still null, which covers
     * both before initialization and after deinitialize.
     */
    internal const val SDK_NOT_INITIALIZED_MSG = "SDK not initialized"

    // Unconfined dispatcher with a supervisor job, shared by all SDK coroutines.
    internal val scope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

    /**
     * These lateinit fields are assigned only by initialize, once its parameter checks pass. Any
     * member that reads them before that throws UninitializedPropertyAccessException, including
     * isInterstitialReady and isRewardedReady.
     */
    internal lateinit var adapter: ApplovinAdapter
    internal lateinit var configRepository: ConfigRepository
    internal lateinit var eventsRepository: EventsRepository
    private lateinit var interstitialAdLoader: AdLoader
    private lateinit var rewardedAdLoader: AdLoader

    // Mutable initialization state; null until initialization completes
    internal val _initializationState = MutableStateFlow<InitializationType?>(null)

    // Public read-only access for observers (state-driven monitoring)
    @JvmStatic
    val initializationState: StateFlow<InitializationType?>
        get() = _initializationState.asStateFlow()

    /**
     * This is read again on every access, so each load, show and adapter setup uses whichever
     * Unity activity is current at that moment.
     */
    private val activity
        get() = UnityPlayer.currentActivity

    /**
     * Initialize the Garsavan Ads SDK.
     *
     * This method returns immediately (non-blocking), but the actual initialization
     * runs asynchronously in the background.
     *
     * Parameters are validated synchronously before launching async initialization.
     * If any validation fails, an exception is thrown immediately and onInitialized
     * is never called.
     *
     * @param version Application version string (e.g., "1.2.3", "v2.0.1-beta")
     * @param callback The callback to be notified of initialization completion
     * @throws IllegalArgumentException if any required parameter is empty (thrown synchronously)
     */
    @JvmStatic
    @Synchronized
    fun initialize(apiKey: String, appId: String, userId: String, version: String, baseEndpoint: String, callback: GarsavanAdsInitCallback) {
        // Check if already initialized
        val currentState = _initializationState.value
        // A non-null state means a previous run finished, so the callback is answered at once. For
        // example, a finished HOLDOUT run makes this call report onInitialized(false).
        if (currentState != null) {
            GarsavanLogger.info(TAG, "SDK already initialized")
            val success = currentState == InitializationType.NORMAL
            callback.onInitialized(success)
            return
        }
        // A call that arrives while the first job is still running returns here without invoking
        // its own callback. Only the first caller's callback learns the result.
        if(initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        // Resolve the effective player id
        val uid = TestUserUtil.resolvePlayerId(userId)
        // The check runs on the resolved id, so the userId rule applies to what resolvePlayerId
        // returns, not to the raw argument. A failed check throws before any field or job is
        // created.
        checkInitializationParameters(apiKey, appId, uid, baseEndpoint)

        GarsavanLogger.info(TAG, "user id: $uid")

        // Create repositories, adapter and ad loaders
        val eventsApiClient = EventsApiClient(apiKey, baseEndpoint)
        // The same instance is published to SdkServiceLocator, so code that reads the locator
        // shares this repository.
        eventsRepository = EventsRepository(eventsApiClient, appId, SdkServiceLocator.timeProvider, uid, version).also {
            SdkServiceLocator.eventsRepository = it
        }
        val configApiClient = ConfigApiClient(apiKey, appId, baseEndpoint)
        // The country code is read from the default Locale each time the provider is called. Time
        // zone and locale are captured once, here.
        configRepository = ConfigRepository(configApiClient, CountryCodeProvider { Locale.getDefault().country }, uid, version, TimeZone.getDefault(), Locale.getDefault())
        // Every ad path goes through this adapter, which shares the SDK scope and events
        // repository. It is built on the activity that is current at initialization time.
        adapter = ApplovinAdapter(scope, eventsRepository, ApplovinInitializer(activity), ApplovinVersionParser(AppLovinSdk.VERSION))
        // The two loaders differ only in format. Both share the repositories, the adapter and the
        // request-id generator.
        interstitialAdLoader = AdLoader(eventsRepository, configRepository, adapter, AdFormatType.INTER, scope, SdkServiceLocator.requestIdGenerator)
        rewardedAdLoader = AdLoader(eventsRepository, configRepository, adapter, AdFormatType.REWARD, scope, SdkServiceLocator.requestIdGenerator)

        // Launch async initialization via coroutines
        initJob = initializeJob(AndroidHandler.createHandler(), callback, apiKey, appId, baseEndpoint)
    }

    private var initJob: Job? = null

    /**
     * Launched in the shared scope, whose SupervisorJob keeps a failing run from cancelling other
     * SDK coroutines.
     */
    private fun initializeJob(handler: Handler,callback: GarsavanAdsInitCallback,  apiKey: String, appId: String, baseEndpoint: String): Job = scope.launch {
        runInitialization(handler, callback, apiKey, appId, baseEndpoint)
    }

    /**
     * Each empty value is logged, reported in a fire-and-forget coroutine, and then rejected with
     * IllegalArgumentException. The checks stop at the first empty value, in the order apiKey,
     * appId, userId, baseEndpoint.
     */
    private fun checkInitializationParameters(apiKey: String, appId: String, userId: String, baseEndpoint: String) {
        if (apiKey.isEmpty()) {
            val errorMsg = "Initialization failed: ApiKey is empty"
            GarsavanLogger.error(TAG, errorMsg)
            scope.launch {
                reportApiKeyEmpty(errorMsg)
            }
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }

        if (appId.isEmpty()) {
            val errorMsg = "Initialization failed: AppId is empty"
            GarsavanLogger.error(TAG, errorMsg)
            scope.launch {
                reportAppIdEmpty(errorMsg)
            }
            throw IllegalArgumentException("AppId must be set before initializing")
        }

        if (userId.isEmpty()) {
            val errorMsg = "Initialization failed: UserId is empty"
            GarsavanLogger.error(TAG, errorMsg)
            scope.launch {
                reportUserIdEmpty(errorMsg)
            }
            throw IllegalArgumentException("UserId must be set before initializing")
        }

        if (baseEndpoint.isEmpty()) {
            val errorMsg = "Initialization failed: BaseEndpoint is empty"
            GarsavanLogger.error(TAG, errorMsg)
            scope.launch {
                reportBaseEndpointEmpty(errorMsg)
            }
            throw IllegalArgumentException("BaseEndpoint must be set before initializing")
        }
    }

    /**
     * Each cancel is wrapped in runCatching because the loaders are lateinit and may not exist
     * yet. Resetting the state to null lets the next initialize run fully, while the ad calls fail
     * with SDK_NOT_INITIALIZED_MSG. The adapter and repositories are left in place.
     */
    @JvmStatic
    fun deinitialize() {
        runCatching {
            initJob?.cancel()
        }
        runCatching {
            interstitialAdLoader.loadJob?.cancel()
        }
        runCatching {
            rewardedAdLoader.loadJob?.cancel()
        }
        _initializationState.value = null
    }

    /**
     * Load an interstitial ad.
     *
     * @param callback The callback to be notified of load success or failure
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(callback: GarsavanLoadAdCallback) {
        loadAd(AdFormatType.INTER, callback)
    }

    @JvmStatic
    fun showInterstitial(callback: GarsavanShowAdCallback) {
        showAd(AdFormatType.INTER, callback)
    }

    /**
     * This reads the adapter directly, with no check of the initialization state.
     */
    @JvmStatic
    fun isInterstitialReady() = adapter.isAdReady(AdFormatType.INTER)

    @JvmStatic
    @Synchronized
    fun loadRewarded(callback: GarsavanLoadAdCallback) {
        loadAd(AdFormatType.REWARD, callback)
    }

    @JvmStatic
    fun showRewarded(callback: GarsavanShowAdCallback) {
        showAd(AdFormatType.REWARD, callback)
    }

    @JvmStatic
    fun isRewardedReady() = adapter.isAdReady(AdFormatType.REWARD)

    /**
     * Both non-NORMAL states produce a failure. The callback is invoked synchronously on the
     * caller's thread, while the failure report runs in a separate coroutine. Only NORMAL reaches
     * the format's loader.
     */
    private fun loadAd(adFormatType: AdFormatType, callback: GarsavanLoadAdCallback) {
        val failMsg = when (_initializationState.value) {
            InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
            null -> SDK_NOT_INITIALIZED_MSG
            InitializationType.NORMAL -> null
        }
        if (failMsg != null) {
            scope.launch { reportLoadFailure(adFormatType, failMsg) }
            callback.onAdLoadFailed(failMsg)
            return
        }

        val adLoader =  when (adFormatType) {
            AdFormatType.INTER -> interstitialAdLoader
            AdFormatType.REWARD -> rewardedAdLoader
        }
        adLoader.load(activity, callback)

    }

    /**
     * This uses the same state gate as loadAd. On failure it passes an ad from
     * createEmptyGarsavanAd, because onAdShowFailed always takes an ad argument.
     */
    private fun showAd(adFormatType: AdFormatType, callback: GarsavanShowAdCallback) {
        val failMsg = when (_initializationState.value) {
            InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
            null -> SDK_NOT_INITIALIZED_MSG
            InitializationType.NORMAL -> null
        }
        if (failMsg != null) {
            scope.launch { reportShowFailure(adFormatType, failMsg) }
            callback.onAdShowFailed(createEmptyGarsavanAd(), failMsg)
            return
        }

        // The handler is created on the calling thread, before the coroutine starts. Every later
        // show callback is delivered through it.
        val handler = AndroidHandler.createHandler()
        scope.launch {
            val showFlow = adapter.showAd(adFormatType, activity)
            // The coroutine's own context is passed in so that showAdImpl can cancel just this
            // launch once the show ends.
            showAdImpl(coroutineContext, handler , callback, showFlow, adFormatType)
        }
    }

    internal suspend fun showAdImpl(
        coroutineContext: CoroutineContext,
        handler: Handler,
        callback: GarsavanShowAdCallback,
        showFlow: Flow<ShowEvent>,
        adFormatType: AdFormatType) {
        // Collection continues until a Hidden or Failed event cancels the context, so one call can
        // deliver success, click, revenue and reward before the terminal event.
        showFlow.collect { event ->
            when (event) {
                is ShowEvent.Success -> {
                    handler.post {
                        callback.onAdShowSuccess(createGarsavanAd(event.garsavanAd))
                    }
                }

                is ShowEvent.Clicked -> {
                    // Tracking is launched separately inside the posted block, so the callback
                    // does not wait for it. A null network name is sent as an empty string.
                    handler.post {
                        val garsavanAd = createGarsavanAd(event.garsavanAd)
                        scope.launch {
                            eventsRepository.trackAdClicked(
                                garsavanAd.requestId, garsavanAd.placementTag,
                                garsavanAd.adUnitId, garsavanAd.adFormat,
                                garsavanAd.networkName ?: "", garsavanAd.creativeId, false)
                        }
                        callback.onAdClicked(garsavanAd)
                    }
                }

                is ShowEvent.Revenue -> {
                    handler.post {
                        val garsavanAd = createGarsavanAd(event.garsavanAd)
                        callback.onAdRevenuePaid(garsavanAd)
                    }
                }

                is ShowEvent.Reward -> {
                    // Reward events are dropped unless this show was started as a rewarded ad, so
                    // interstitial callers never receive onAdRewarded.
                    if (adFormatType == AdFormatType.REWARD) {
                        handler.post {
                            callback.onAdRewarded(createGarsavanAd(event.garsavanAd))
                        }
                    }
                }

                is ShowEvent.Hidden -> {
                    handler.post {
                        val garsavanAd = createGarsavanAd(event.garsavanAd)
                        scope.launch {
                            eventsRepository.trackAdHidden(
                                garsavanAd.requestId, garsavanAd.placementTag,
                                garsavanAd.adUnitId, garsavanAd.adFormat,
                                garsavanAd.networkName ?: "", garsavanAd.creativeId, false)
                        }
                        callback.onAdHidden(garsavanAd)
                    }
                    // Hidden is a terminal event. Cancelling this launch's Job stops collecting
                    // the flow, and because the scope uses a SupervisorJob, other SDK coroutines
                    // are unaffected. The post queued just before this still runs.
                    coroutineContext.cancel()
                }

                is ShowEvent.Failed -> {
                    // Unlike click and hide, the failure is tracked inline in the collecting
                    // coroutine. The posted callback is therefore queued only after
                    // trackAdShowFailed returns.
                    val garsavanAd = createGarsavanAd(event.garsavanAd)
                    // The format name is sent both as the format field and inside the message. For
                    // example, it yields "Show failed for REWARD, Error: " followed by
                    // event.error.
                    eventsRepository.trackAdShowFailed(
                        garsavanAd.requestId,
                        adFormatType.name,
                        garsavanAd.networkName ?: "",
                        garsavanAd.creativeId,
                        false,
                        "Show failed for " + adFormatType.name + ", Error: " + event.error,
                        garsavanAd.adUnitId,
                    )
                    handler.post {
                        callback.onAdShowFailed(garsavanAd, event.error)
                    }
                    // Failed is terminal like Hidden. After this, no further events from the flow
                    // reach the callback.
                    coroutineContext.cancel()
                }
                else -> {}
            }
        }
    }
}
