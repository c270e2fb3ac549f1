/*
 * Fetches the SDK config of one app and user from the backend's config endpoint.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.AdFormatType
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.SdkConfig
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the app-wide values; the per-user values arrive with each fetchConfig call, so one client
 * can serve any user of the app.
 */
class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String
) {
    /**
     * Throws when the request fails or the answer lacks "adUnits" or "holdout", since the org.json
     * getters throw JSONException; runInitialization catches it and reports a failed
     * initialization.
     */
    suspend fun fetchConfig(userId: String, version: String, countryCode: String, timeZone: String, locale: String): SdkConfig {
        val query = listOf(
            "appId" to appId, "userId" to userId, "version" to version,
            "countryCode" to countryCode, "timeZone" to timeZone, "locale" to locale
        ).joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
        // The trimEnd keeps a single slash before "config", whether or not the endpoint ends in
        // "/".
        val json = JSONObject(httpRequest("${baseEndpoint.trimEnd('/')}/config?$query", apiKey))
        val adUnits = json.getJSONObject("adUnits")
        return SdkConfig(
            isHoldout = json.getBoolean("holdout"),
            adUnits = AdFormatType.values().associateWith { format ->
                val units = adUnits.optJSONArray(format.name) ?: JSONArray()
                // A format missing from "adUnits" gets an empty list, so the map has an entry for
                // every AdFormatType.
                List(units.length()) { index ->
                    val unit = units.getJSONObject(index)
                    // A unit without either field fails the whole fetch rather than being skipped.
                    AdUnit(unit.getString("adUnitId"), unit.getInt("timeoutSecs"))
                }
            }
        )
    }
}
