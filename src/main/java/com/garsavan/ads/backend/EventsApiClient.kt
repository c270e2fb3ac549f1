/*
 * Posts one SDK event as JSON to the backend's events endpoint.
 */
package com.garsavan.ads.backend

import org.json.JSONObject

class EventsApiClient(
    private val apiKey: String,
    private val baseEndpoint: String
) {
    suspend fun sendEvent(event: JSONObject) {
        httpRequest("${baseEndpoint.trimEnd('/')}/events", apiKey, event.toString())
    }
}
