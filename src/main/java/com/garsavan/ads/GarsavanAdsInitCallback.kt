/*
 * Implemented by the Unity game; receives the outcome of GarsavanAds.initialize.
 */
package com.garsavan.ads

interface GarsavanAdsInitCallback {
    /**
     * True once the SDK is ready to serve ads; false for a holdout user or a failed initialization.
     */
    fun onInitialized(success: Boolean)
}
