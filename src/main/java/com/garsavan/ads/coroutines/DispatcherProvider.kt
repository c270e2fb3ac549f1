/*
 * The dispatchers the SDK runs on: unconfined for its own coroutines, io for network calls.
 */
package com.garsavan.ads.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider {
    val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
    val io: CoroutineDispatcher = Dispatchers.IO
}
