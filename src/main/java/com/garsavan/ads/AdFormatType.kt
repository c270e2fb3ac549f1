/*
 * The two ad formats the SDK serves. The enum name is the format sent in events and shown in
 * GarsavanAd.adFormat.
 */
package com.garsavan.ads

enum class AdFormatType {
    INTER,
    REWARD
}
