/*
 * The one HTTP call the backend clients make: a GET, or a POST when a JSON body is given, carrying
 * the API key in the X-Api-Key header. Runs on the io dispatcher; any status other than 2xx throws.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.coroutines.DispatcherProvider
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext

internal suspend fun httpRequest(url: String, apiKey: String, jsonBody: String? = null): String =
    withContext(DispatcherProvider().io) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("X-Api-Key", apiKey)
            if (jsonBody != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(jsonBody.toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("HTTP $status from $url")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

private const val TIMEOUT_MILLIS = 10_000
