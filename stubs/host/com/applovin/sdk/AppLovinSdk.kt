/*
 * Stand-in for the AppLovin SDK entry point (the ad service is not rebuilt here): one instance per
 * process, the SDK key that a game's manifest would carry (here the setting applovin.sdk.key), and
 * an initialization that answers later on the main Looper.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {
    val sdkKey: String
        get() = System.getProperty("applovin.sdk.key", "")

    fun initializeSdk(listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        const val VERSION = "13.3.1"

        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

class AppLovinSdkConfiguration
