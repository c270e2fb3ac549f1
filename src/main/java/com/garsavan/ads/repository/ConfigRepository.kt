/*
 * Fetches the config for this user, device and app version, and keeps it so that the ad loaders
 * can read the units of their format.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.AdFormatType
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.SdkConfig
import com.garsavan.ads.service.CountryCodeProvider
import java.util.Locale
import java.util.TimeZone

class ConfigRepository(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale
) {
    @Volatile
    private var config: SdkConfig? = null

    suspend fun fetchConfig(): SdkConfig =
        configApiClient.fetchConfig(userId, version, countryCodeProvider.getCountryCode(), timeZone.id, locale.toLanguageTag())
            .also { config = it }

    /**
     * Empty until a config has been fetched.
     */
    fun getAdUnits(adFormatType: AdFormatType): List<AdUnit> = config?.adUnits?.get(adFormatType).orEmpty()
}
