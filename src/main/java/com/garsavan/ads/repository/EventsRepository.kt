/*
 * Records SDK events at the backend. Each track call sends one event with its name, the app id,
 * user id, app version and time, and its own fields. A failed send is logged, never thrown.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * The app id, user id and version are fixed per instance, but timeProvider is called once per
 * event, so each event's "time" is taken when its track call starts.
 */
class EventsRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: () -> Long,
    private val userId: String,
    private val version: String
) {
    /**
     * runInitialization passes the state name on success and null on failure; the null is still
     * sent as a JSON null.
     */
    suspend fun trackInitResult(isSuccess: Boolean, initializationType: String?, errorInfo: String?) =
        track("init_result", "isSuccess" to isSuccess, "initializationType" to initializationType, "errorInfo" to errorInfo)

    /**
     * isFill is derived from errorInfo: an errorInfo such as "No ad available" gives isFill false,
     * and a null errorInfo gives true, so a caller must leave errorInfo null on a fill.
     */
    suspend fun trackLoadResult(requestId: String, adFormat: String, adUnitId: String?, networkName: String?, cpm: Double?, errorInfo: String?) =
        track(
            "load_result", "requestId" to requestId, "adFormat" to adFormat, "adUnitId" to adUnitId,
            "networkName" to networkName, "cpm" to cpm, "isFill" to (errorInfo == null), "errorInfo" to errorInfo
        )

    suspend fun trackIsAdReady(requestId: String, adFormat: String, networkName: String, adUnitId: String, isReady: Boolean) =
        track(
            "is_ad_ready", "requestId" to requestId, "adFormat" to adFormat, "networkName" to networkName,
            "adUnitId" to adUnitId, "isReady" to isReady
        )

    /**
     * Unlike load_result, cpm is required here.
     */
    suspend fun trackSequentialCall(
        requestId: String, placementTag: String?, adFormat: String, networkName: String?, adUnitId: String,
        isFill: Boolean, errorInfo: String?, cpm: Double, creativeId: String?, isAutoRetryEnabled: Boolean, latency: Long
    ) = track(
        "sequential_call", "requestId" to requestId, "placementTag" to placementTag, "adFormat" to adFormat,
        "networkName" to networkName, "adUnitId" to adUnitId, "isFill" to isFill, "errorInfo" to errorInfo, "cpm" to cpm,
        "creativeId" to creativeId, "isAutoRetryEnabled" to isAutoRetryEnabled, "latency" to latency
    )

    suspend fun trackAdRevenue(
        requestId: String, placementTag: String?, adUnitId: String, adFormat: String, networkName: String,
        cpm: Double, creativeId: String?, isAutoRetryEnabled: Boolean
    ) = track(
        "ad_revenue", "requestId" to requestId, "placementTag" to placementTag, "adUnitId" to adUnitId,
        "adFormat" to adFormat, "networkName" to networkName, "cpm" to cpm, "creativeId" to creativeId,
        "isAutoRetryEnabled" to isAutoRetryEnabled
    )

    /**
     * ad_clicked and ad_hidden go through trackAdAction, so both carry the same keys and differ
     * only in the event name.
     */
    suspend fun trackAdClicked(
        requestId: String, placementTag: String?, adUnitId: String, adFormat: String, networkName: String,
        creativeId: String?, isAutoRetryEnabled: Boolean
    ) = trackAdAction("ad_clicked", requestId, placementTag, adUnitId, adFormat, networkName, creativeId, isAutoRetryEnabled)

    suspend fun trackAdHidden(
        requestId: String, placementTag: String?, adUnitId: String, adFormat: String, networkName: String,
        creativeId: String?, isAutoRetryEnabled: Boolean
    ) = trackAdAction("ad_hidden", requestId, placementTag, adUnitId, adFormat, networkName, creativeId, isAutoRetryEnabled)

    /**
     * adUnitId comes last here, after errorInfo, unlike the other track calls; positional callers
     * such as reportShowFailure must keep that order.
     */
    suspend fun trackAdShowFailed(
        requestId: String, adFormat: String, networkName: String, creativeId: String?, isAutoRetryEnabled: Boolean,
        errorInfo: String?, adUnitId: String
    ) = track(
        "ad_show_failed", "requestId" to requestId, "adFormat" to adFormat, "networkName" to networkName,
        "creativeId" to creativeId, "isAutoRetryEnabled" to isAutoRetryEnabled, "errorInfo" to errorInfo,
        "adUnitId" to adUnitId
    )

    private suspend fun trackAdAction(
        name: String, requestId: String, placementTag: String?, adUnitId: String, adFormat: String, networkName: String,
        creativeId: String?, isAutoRetryEnabled: Boolean
    ) = track(
        name, "requestId" to requestId, "placementTag" to placementTag, "adUnitId" to adUnitId, "adFormat" to adFormat,
        "networkName" to networkName, "creativeId" to creativeId, "isAutoRetryEnabled" to isAutoRetryEnabled
    )

    /**
     * The common keys are put first; a field with the same key would replace them, since put
     * overwrites. None of the callers pass such a key.
     */
    private suspend fun track(name: String, vararg fields: Pair<String, Any?>) {
        val event = JSONObject()
            .put("event", name)
            .put("appId", appId)
            .put("userId", userId)
            .put("version", version)
            .put("time", timeProvider())
        // A null is stored as JSONObject.NULL because put with a Java null removes the key; this
        // way every event of one name has the same keys.
        fields.forEach { (key, value) -> event.put(key, value ?: JSONObject.NULL) }
        try {
            // Suspends until the POST is answered or its timeouts pass, so each track call holds
            // its caller that long.
            eventsApiClient.sendEvent(event)
        } catch (e: CancellationException) {
            // Cancellation is caught and rethrown before the general handler, which would
            // otherwise swallow it and let a cancelled caller run on.
            throw e
        } catch (e: Exception) {
            // Connection errors and non-2xx answers end here: the event is dropped without a retry
            // and the caller carries on.
            GarsavanLogger.warn(TAG, "Could not send event $name: $e")
        }
    }

    companion object {
        private const val TAG = "EventsRepository"
    }
}
