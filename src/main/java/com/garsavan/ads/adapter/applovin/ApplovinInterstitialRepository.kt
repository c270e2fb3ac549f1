/*
 * Keeps one MaxInterstitialAd per ad unit id, created the way the AppLovin SDK version calls for:
 * from 13.2 on without a context, before that with one.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd

class ApplovinInterstitialRepository(private val versionParser: ApplovinVersionParser) {
    private val ads = mutableMapOf<String, MaxInterstitialAd>()

    @Synchronized
    fun getOrCreate(adUnitId: String, context: Context): MaxInterstitialAd = ads.getOrPut(adUnitId) {
        if (versionParser.isVersionAtLeast(13, 2)) {
            MaxInterstitialAd(adUnitId)
        } else {
            MaxInterstitialAd(adUnitId, context)
        }
    }
}
