/*
 * The events of one ad show, each carrying the ad it concerns.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

sealed class ShowEvent {
    abstract val garsavanAd: GarsavanAd

    class Success(override val garsavanAd: GarsavanAd) : ShowEvent()

    class Clicked(override val garsavanAd: GarsavanAd) : ShowEvent()

    class Revenue(override val garsavanAd: GarsavanAd) : ShowEvent()

    class Reward(override val garsavanAd: GarsavanAd) : ShowEvent()

    class Hidden(override val garsavanAd: GarsavanAd) : ShowEvent()

    class Failed(override val garsavanAd: GarsavanAd, val error: String) : ShowEvent()
}
