/*
 * Reads the major and minor number of an AppLovin SDK version such as "13.2.0" or "12.6.1-beta",
 * so that code can choose the API that version offers.
 */
package com.garsavan.ads.adapter.applovin

class ApplovinVersionParser(version: String) {
    private val numbers = version.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    private val major = numbers.getOrElse(0) { 0 }
    private val minor = numbers.getOrElse(1) { 0 }

    fun isVersionAtLeast(major: Int, minor: Int): Boolean =
        this.major > major || (this.major == major && this.minor >= minor)
}
