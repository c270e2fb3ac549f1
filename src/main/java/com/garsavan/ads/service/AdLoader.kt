/*
 * Loads one ad format for GarsavanAds: each load gets a new request id and the format's configured
 * units, asks the adapter to load them, waits for the first result, records it and calls back
 * through a Handler made on the calling thread.
 */
package com.garsavan.ads.service

import android.app.Activity
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanLoadAdCallback
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.createGarsavanAd
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.AndroidHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AdLoader(
    private val eventsRepository: EventsRepository,
    private val configRepository: ConfigRepository,
    private val adapter: ApplovinAdapter,
    private val adFormatType: AdFormatType,
    private val scope: CoroutineScope,
    private val requestIdGenerator: () -> String
) {
    @Volatile
    var loadJob: Job? = null
        private set

    fun load(activity: Activity, callback: GarsavanLoadAdCallback) {
        val handler = AndroidHandler.createHandler()
        val requestId = requestIdGenerator()
        val adUnits = configRepository.getAdUnits(adFormatType)
        loadJob = scope.launch {
            val result = adapter.loadAd(adFormatType, activity, adUnits, requestId).filterNotNull().first()
            val ad = result.getOrNull()?.let { createGarsavanAd(it) }
            val errorMsg = result.exceptionOrNull()?.message ?: "Load failed"
            eventsRepository.trackLoadResult(requestId, adFormatType.name, ad?.adUnitId, ad?.networkName, ad?.revenue, if (ad == null) errorMsg else null)
            handler.post {
                if (ad != null) callback.onAdLoaded(ad) else callback.onAdLoadFailed(errorMsg)
            }
        }
    }
}
