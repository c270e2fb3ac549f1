/*
 * Starts the AppLovin SDK on the game's activity for the ad units of the config.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.util.GarsavanLogger

class ApplovinInitializer(private val activity: Activity) {
    operator fun invoke(adUnits: List<AdUnit>) {
        val adUnitIds = adUnits.map { it.adUnitId }
        AppLovinSdk.getInstance(activity).initializeSdk {
            GarsavanLogger.info(TAG, "AppLovin SDK initialized for ad units $adUnitIds")
        }
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
    }
}
