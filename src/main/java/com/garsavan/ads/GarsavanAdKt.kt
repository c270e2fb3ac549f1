/*
 * Builds GarsavanAd objects with fixed values, either from given fields, from another ad, or as an
 * empty default. Java sees these functions under the class name GarsavanAdKt.
 */
@file:JvmName("GarsavanAdKt")

package com.garsavan.ads

/**
 * Copies through the six-argument overload, so requestId and latency take that overload's fixed
 * values rather than the source ad's.
 */
fun createGarsavanAd(garsavanAd: GarsavanAd): GarsavanAd {
    return createGarsavanAd(
        adUnitId = garsavanAd.adUnitId,
        revenue = garsavanAd.revenue,
        networkName = garsavanAd.networkName,
        placementTag = garsavanAd.placementTag,
        adFormat = garsavanAd.adFormat,
        creativeId = garsavanAd.creativeId
    )
}

fun createGarsavanAd(
    adUnitId: String,
    revenue: Double,
    networkName: String?,
    placementTag: String?,
    adFormat: String,
    creativeId: String?
): GarsavanAd {
    // Each property is stored once at construction, so the object is a snapshot that later reads
    // of a source ad do not change.
    return object : GarsavanAd {
        override val adUnitId: String = adUnitId
        override val revenue: Double = revenue
        override val networkName: String? = networkName
        override val placementTag: String? = placementTag
        override val adFormat: String = adFormat
        override val requestId: String = ""
        override val creativeId: String? = creativeId
        override val latency: Long = -1
    }
}

fun createEmptyGarsavanAd(): GarsavanAd {
    return createGarsavanAd(
        adUnitId = "",
        revenue = -1.0,
        networkName = null,
        placementTag = null,
        adFormat = "",
        creativeId = null
    )
}
