/*
 * The config the backend returns for one user: whether the user is in the holdout group, and the
 * ad units of each format in the order the backend gives them.
 */
package com.garsavan.ads.backend.model

import com.garsavan.ads.AdFormatType

data class SdkConfig(
    val isHoldout: Boolean,
    val adUnits: Map<AdFormatType, List<AdUnit>>
)
