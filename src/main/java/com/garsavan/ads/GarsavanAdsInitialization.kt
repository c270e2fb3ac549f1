/*
 * The asynchronous part of GarsavanAds.initialize and the reports of its rejected calls. A run
 * fetches the config: a holdout user gets HOLDOUT, any other user gets the AppLovin SDK started
 * for the configured units and NORMAL. A failed run leaves the state null, so initialize can run
 * again. The report calls go through the events repository published in SdkServiceLocator, and do
 * nothing before one has been published.
 */
package com.garsavan.ads

import android.os.Handler
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CancellationException

private const val TAG = "GarsavanAds"

internal suspend fun GarsavanAds.runInitialization(
    handler: Handler,
    callback: GarsavanAdsInitCallback,
    apiKey: String,
    appId: String,
    baseEndpoint: String
) {
    val state = try {
        val config = configRepository.fetchConfig()
        if (config.isHoldout) {
            InitializationType.HOLDOUT
        } else {
            adapter.initialize(config.adUnits.values.flatten())
            InitializationType.NORMAL
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Initialization of app $appId at $baseEndpoint failed: $e")
        eventsRepository.trackInitResult(false, null, e.toString())
        handler.post { callback.onInitialized(false) }
        return
    }
    _initializationState.value = state
    GarsavanLogger.info(TAG, "Initialization of app $appId finished: $state")
    eventsRepository.trackInitResult(state == InitializationType.NORMAL, state.name, null)
    handler.post { callback.onInitialized(state == InitializationType.NORMAL) }
}

internal suspend fun reportApiKeyEmpty(errorMsg: String) = reportInitFailure(errorMsg)

internal suspend fun reportAppIdEmpty(errorMsg: String) = reportInitFailure(errorMsg)

internal suspend fun reportUserIdEmpty(errorMsg: String) = reportInitFailure(errorMsg)

internal suspend fun reportBaseEndpointEmpty(errorMsg: String) = reportInitFailure(errorMsg)

internal suspend fun reportLoadFailure(adFormatType: AdFormatType, errorMsg: String) {
    SdkServiceLocator.eventsRepository?.trackLoadResult("", adFormatType.name, null, null, null, errorMsg)
}

internal suspend fun reportShowFailure(adFormatType: AdFormatType, errorMsg: String) {
    SdkServiceLocator.eventsRepository?.trackAdShowFailed("", adFormatType.name, "", null, false, errorMsg, "")
}

private suspend fun reportInitFailure(errorMsg: String) {
    SdkServiceLocator.eventsRepository?.trackInitResult(false, null, errorMsg)
}
