/*
 * Describes a served ad as read-only properties for IDs, network, revenue, format, placement and
 * load latency. Implementations supply only the properties, while print builds its text from them
 * by default.
 */
package com.garsavan.ads

/**
 * The interface for all Garsavan supported ad types.
 */
interface GarsavanAd {
    /**
     * Returns the ad unit ID corresponding to the ad that was used for the callback.
     */
    val adUnitId: String

    /**
     *  Returns the ad network that served the ad in this callback, or `null` if the information is unavailable.
     */
    val networkName: String?

    /**
     * Returns the revenue the current ad has generated.
     */
    val revenue: Double

    /**
     * Returns the placement tag corresponding to the ad unit of this ad.
     */
    val placementTag: String?

    /**
     * Returns the ad format for the current ad
     */
    val adFormat: String

    /**
     * Returns a  request ID associated with the ad that is generated for each ad load.
     *
     * @return The request ID associated with the ad load.
     */
    val requestId: String

    /**
     * Returns a creative ID associated with the ad.
     *
     * @return The creative ID associated with the ad.
     */
    val creativeId: String?

    /**
     * Returns the latency in milliseconds incurred by the ad request.
     *
     * @return The latency in milliseconds for which the ad request completed.
     */
    val latency: Long

    /**
     * Prints out the current ad's metadata in a string format.
     *
     * @return A string representation of the current ad's metadata.
     */
    fun print(): String {
        // Latency is left out. Nullable fields are quoted too, so a missing network renders as
        // networkName='null'. Revenue is printed unquoted.
        return "GarsavanAd(" +
                "adUnitId='$adUnitId', " +
                "revenue=$revenue, " +
                "networkName='$networkName', " +
                "placementTag='$placementTag', " +
                "adFormat='$adFormat', " +
                "requestId='$requestId', " +
                "creativeId='$creativeId')"
    }
}
