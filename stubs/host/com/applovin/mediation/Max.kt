/*
 * Stand-in for the AppLovin MAX types the SDK's listeners receive (the ad service is not rebuilt
 * here): a served ad, an error, a reward and the listener interfaces.
 */
package com.applovin.mediation

class MaxAd(
    val adUnitId: String,
    val networkName: String?,
    val revenue: Double,
    val placement: String?,
    val creativeId: String?,
    val requestLatencyMillis: Long
)

class MaxError(val message: String, val requestLatencyMillis: Long)

class MaxReward

interface MaxAdListener {
    fun onAdLoaded(maxAd: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(maxAd: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdClicked(maxAd: MaxAd)
    fun onAdHidden(maxAd: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
