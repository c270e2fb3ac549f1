/*
 * Implemented by the Unity game; receives the outcome of loadInterstitial and loadRewarded.
 */
package com.garsavan.ads

interface GarsavanLoadAdCallback {
    fun onAdLoaded(garsavanAd: GarsavanAd)

    fun onAdLoadFailed(error: String)
}
