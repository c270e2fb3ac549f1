/*
 * Process-wide services: the clock and request-id generator shared by the SDK, and the events
 * repository that GarsavanAds.initialize publishes for code that has no other way to reach it.
 */
package com.garsavan.ads.service_locator

import com.garsavan.ads.repository.EventsRepository
import java.util.UUID

object SdkServiceLocator {
    val timeProvider: () -> Long = System::currentTimeMillis

    val requestIdGenerator: () -> String = { UUID.randomUUID().toString() }

    @Volatile
    var eventsRepository: EventsRepository? = null
}
