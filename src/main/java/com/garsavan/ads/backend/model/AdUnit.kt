/*
 * One ad unit of the config: its AppLovin ad unit id and how long a load from it may take.
 */
package com.garsavan.ads.backend.model

data class AdUnit(
    val adUnitId: String,
    val timeoutSecs: Int
)
