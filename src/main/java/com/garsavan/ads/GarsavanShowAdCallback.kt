/*
 * Implemented by the Unity game; receives the events of showInterstitial and showRewarded.
 */
package com.garsavan.ads

interface GarsavanShowAdCallback {
    fun onAdShowSuccess(garsavanAd: GarsavanAd)

    fun onAdClicked(garsavanAd: GarsavanAd)

    fun onAdRevenuePaid(garsavanAd: GarsavanAd)

    /**
     * Called for rewarded ads only.
     */
    fun onAdRewarded(garsavanAd: GarsavanAd)

    fun onAdHidden(garsavanAd: GarsavanAd)

    fun onAdShowFailed(garsavanAd: GarsavanAd, error: String)
}
