/*
 * The SDK's jobs run through GarsavanAds as Unity joins it, against the backend stand-in (started
 * here on a free port with its shipped settings) and the AppLovin stand-in with its shipped
 * inventory; then the rules and error paths the jobs rest on.
 */
package com.garsavan.ads

import android.app.Activity
import android.os.Looper
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.backend.BackendServer
import com.unity3d.player.UnityPlayer
import java.net.ServerSocket
import java.nio.file.Paths
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Handler posts made during a test run only when the test idles the main Looper, which is why
 * every wait goes through pumpUntil.
 */
@RunWith(RobolectricTestRunner::class)
class GarsavanAdsTest {
    /**
     * A user id unique to each test, so that awaitEvent, which filters the shared backend's events
     * by user, never matches an event from another test.
     */
    private val userId = "player-${System.nanoTime()}"
    /**
     * Each callback as text, in the order it arrived; the tests compare whole lists or slices of
     * it.
     */
    private val calls = mutableListOf<String>()
    private val ads = mutableListOf<GarsavanAd>()

    /**
     * One object answers all three callback interfaces, so initialize, load and show can all
     * report into calls.
     */
    private val recorder = object : GarsavanAdsInitCallback, GarsavanLoadAdCallback, GarsavanShowAdCallback {
        override fun onInitialized(success: Boolean) { calls += "onInitialized $success" }
        override fun onAdLoaded(garsavanAd: GarsavanAd) = record("onAdLoaded", garsavanAd)
        override fun onAdLoadFailed(error: String) { calls += "onAdLoadFailed $error" }
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) = record("onAdShowSuccess", garsavanAd)
        override fun onAdClicked(garsavanAd: GarsavanAd) = record("onAdClicked", garsavanAd)
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record("onAdRevenuePaid", garsavanAd)
        override fun onAdRewarded(garsavanAd: GarsavanAd) = record("onAdRewarded", garsavanAd)
        override fun onAdHidden(garsavanAd: GarsavanAd) = record("onAdHidden", garsavanAd)
        override fun onAdShowFailed(garsavanAd: GarsavanAd, error: String) = record("onAdShowFailed $error", garsavanAd)

        private fun record(name: String, ad: GarsavanAd) {
            // An ad with an empty unit id is recorded without a trailing space.
            calls += "$name ${ad.adUnitId}".trim()
            ads += ad
        }
    }

    @Before
    fun setUp() {
        // Reset before every test, because loadsFailWhenNoUnitFillsOrAUnitTimesOut points the
        // property at another file.
        System.setProperty("applovin.inventory", "stubs/host/applovin-inventory.csv")
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Leaves initializationState null for the next test; initializeChecksItsParametersInOrder
        // and adCallsAreRefusedBeforeInitializeAndInHoldout depend on starting uninitialized.
        GarsavanAds.deinitialize()
    }

    // The jobs

    @Test
    fun initializeAnswersTrueForANormalUserAndAtOnceAfterwards() {
        initialize()
        assertEquals(listOf("onInitialized true"), calls)
        assertEquals(InitializationType.NORMAL, GarsavanAds.initializationState.value)
        assertEquals("NORMAL", awaitEvent("init_result").getString("initializationType"))

        // No pumping follows: once initialized, the second answer is already in calls when
        // initialize returns.
        GarsavanAds.initialize("demo-api-key", "cornhole", userId, "1.22.0", backend.endpoint(), recorder)
        assertEquals(listOf("onInitialized true", "onInitialized true"), calls)
    }

    @Test
    fun initializeAnswersFalseForAHoldoutUser() {
        // This user is answered as holdout, so its events must be looked up under its own id.
        initialize(user = "holdout-player")
        assertEquals(listOf("onInitialized false"), calls)
        assertEquals(InitializationType.HOLDOUT, GarsavanAds.initializationState.value)
        assertEquals("HOLDOUT", awaitEvent("init_result", "holdout-player").getString("initializationType"))
    }

    @Test
    fun loadInterstitialDeliversTheFirstFillAndRecordsEveryUnit() {
        initialize()
        load { GarsavanAds.loadInterstitial(recorder) }
        // The delivered ad is the first fill, inter-low at revenue 0.004, not inter-high at 0.012;
        // the highest revenue is chosen only at show time.
        assertEquals("onAdLoaded inter-low", calls.last())
        assertEquals("inter-low", awaitEvent("load_result").getString("adUnitId"))
        // Every tried unit yields a sequential_call event, the unit that gave no fill included.
        val noFill = awaitEvent("sequential_call") { it.getString("adUnitId") == "inter-empty" }
        assertFalse(noFill.getBoolean("isFill"))
        assertTrue(noFill.getString("errorInfo").startsWith("No fill"))
        assertEquals(0.012, awaitEvent("sequential_call") { it.getString("adUnitId") == "inter-high" }.getDouble("cpm"), 0.0)
    }

    @Test
    fun loadRewardedDeliversARewardedAd() {
        initialize()
        load { GarsavanAds.loadRewarded(recorder) }
        assertEquals("onAdLoaded reward-main", calls.last())
        assertEquals("REWARD", ads.last().adFormat)
    }

    @Test
    fun readyChecksTurnTrueOnceAnAdOfThatFormatIsLoaded() {
        initialize()
        assertFalse(GarsavanAds.isInterstitialReady())
        load { GarsavanAds.loadInterstitial(recorder) }
        assertTrue(GarsavanAds.isInterstitialReady())
        assertFalse(GarsavanAds.isRewardedReady())
        assertEquals("inter-low", awaitEvent("is_ad_ready") { it.getBoolean("isReady") }.getString("adUnitId"))
    }

    @Test
    fun showInterstitialShowsTheHighestRevenueAdWithoutReward() {
        initialize()
        load { GarsavanAds.loadInterstitial(recorder) }
        show { GarsavanAds.showInterstitial(recorder) }
        // drop(2) skips "onInitialized true" and "onAdLoaded inter-low"; the show uses inter-high
        // although the load reported inter-low, and an interstitial sends no onAdRewarded.
        assertEquals(listOf("onAdShowSuccess inter-high", "onAdRevenuePaid inter-high", "onAdHidden inter-high"), calls.drop(2))
        assertEquals(0.012, awaitEvent("ad_revenue").getDouble("cpm"), 0.0)
        assertEquals("inter-high", awaitEvent("ad_hidden").getString("adUnitId"))
    }

    @Test
    fun showRewardedRewardsTheUser() {
        initialize()
        load { GarsavanAds.loadRewarded(recorder) }
        show { GarsavanAds.showRewarded(recorder) }
        assertEquals(
            listOf("onAdShowSuccess reward-main", "onAdRevenuePaid reward-main", "onAdRewarded reward-main", "onAdHidden reward-main"),
            calls.drop(2)
        )
        // A shown ad no longer counts as ready.
        assertFalse(GarsavanAds.isRewardedReady())
    }

    @Test
    fun deinitializeRefusesAdsUntilTheNextInitializeRunsFully() {
        initialize()
        GarsavanAds.deinitialize()
        assertNull(GarsavanAds.initializationState.value)
        GarsavanAds.loadInterstitial(recorder)
        GarsavanAds.showRewarded(recorder)
        // drop(1) skips the first "onInitialized true"; once deinitialized, the answers match
        // those given before any initialize.
        assertEquals(listOf("onAdLoadFailed SDK not initialized", "onAdShowFailed SDK not initialized"), calls.drop(1))

        calls.clear()
        initialize()
        load { GarsavanAds.loadInterstitial(recorder) }
        assertEquals(listOf("onInitialized true", "onAdLoaded inter-low"), calls)
    }

    @Test
    fun aDeliveredAdPrintsItsMetadata() {
        initialize()
        load { GarsavanAds.loadInterstitial(recorder) }
        assertEquals(
            "GarsavanAd(adUnitId='inter-low', revenue=0.004, networkName='AppLovin', placementTag='null', " +
                "adFormat='INTER', requestId='', creativeId='creative-inter-low')",
            ads.last().print()
        )
    }

    // The rules and error paths the jobs rest on

    @Test
    fun initializeChecksItsParametersInOrder() {
        // Each case leaves empty only the parameters from the one named onward, so the expected
        // message also fixes the order of the checks: with all four empty, the ApiKey message
        // wins.
        listOf(
            listOf("", "", "", "") to "ApiKey must be set before initializing",
            listOf("key", "", "", "") to "AppId must be set before initializing",
            listOf("key", "app", "", "") to "UserId must be set before initializing",
            listOf("key", "app", "user", "") to "BaseEndpoint must be set before initializing"
        ).forEach { (args, message) ->
            val error = assertThrows(IllegalArgumentException::class.java) {
                GarsavanAds.initialize(args[0], args[1], args[2], "1.22.0", args[3], recorder)
            }
            assertEquals(message, error.message)
        }
        // The checks throw before any callback or state change.
        assertTrue(calls.isEmpty())
        assertNull(GarsavanAds.initializationState.value)
    }

    @Test
    fun adCallsAreRefusedBeforeInitializeAndInHoldout() {
        GarsavanAds.loadRewarded(recorder)
        initialize(user = "holdout-player")
        GarsavanAds.loadInterstitial(recorder)
        GarsavanAds.showInterstitial(recorder)
        // Before initialize, calls are refused as not initialized; in holdout, load and show are
        // both refused with the holdout message.
        assertEquals(
            listOf("onAdLoadFailed SDK not initialized", "onInitialized false", "onAdLoadFailed User in holdout group", "onAdShowFailed User in holdout group"),
            calls
        )
        awaitEvent("ad_show_failed", "holdout-player") { it.getString("errorInfo") == "User in holdout group" }
    }

    @Test
    fun aRefusedConfigAnswersFalseAndLetsInitializeRunAgain() {
        // The backend rejects this key, httpRequest throws on the non-2xx status and the state
        // stays null, which is what lets the next initialize run fully.
        initialize(apiKey = "wrong-key")
        assertEquals(listOf("onInitialized false"), calls)
        assertNull(GarsavanAds.initializationState.value)

        initialize()
        assertEquals(listOf("onInitialized false", "onInitialized true"), calls)
    }

    @Test
    fun findHighestCpmAdRanksByRevenueElseByConfiguredOrder() {
        initialize()
        load { GarsavanAds.loadInterstitial(recorder) }
        val activity = UnityPlayer.currentActivity
        val (low, high, empty) = listOf("inter-low", "inter-high", "inter-empty")
            .map { GarsavanAds.adapter.createOrGetAdInstance(AdFormatType.INTER, it, activity, "") }
        val order = listOf("inter-high", "inter-empty")
        // With no order given, the higher revenue wins: inter-high at 0.012 over inter-low at
        // 0.004.
        assertSame(high, GarsavanAds.adapter.findHighestCpmAd(listOf(low, high), emptyList()))
        // With an order given, inter-empty, which is in it, is chosen over inter-low, which is
        // not.
        assertSame(empty, GarsavanAds.adapter.findHighestCpmAd(listOf(low, empty), order))
        assertNull(GarsavanAds.adapter.findHighestCpmAd(emptyList(), order))
    }

    @Test
    fun loadsFailWhenNoUnitFillsOrAUnitTimesOut() {
        // A file that does not exist fills no unit, so the load ends in "No ad available".
        System.setProperty("applovin.inventory", "no-such-inventory.csv")
        initialize()
        load { GarsavanAds.loadInterstitial(recorder) }
        assertEquals("onAdLoadFailed No ad available", calls.last())

        System.setProperty("applovin.inventory", "stubs/host/applovin-inventory.csv")
        // Calls the adapter directly with a one-second timeout and reads its result from the
        // returned flow's value.
        val result = GarsavanAds.adapter.loadAd(AdFormatType.INTER, UnityPlayer.currentActivity, listOf(AdUnit("inter-high", 1)), "slow")
        Thread.sleep(1500) // the main Looper stays still, so the fill comes after the timeout
        // 1500 ms is past the one-second timeout, so the result is already the no-ad result.
        assertEquals(ApplovinAdapter.noAdResult, result.value)
        assertEquals("inter-high", awaitEvent("sequential_call") { it.getString("errorInfo").startsWith("Load timeout") }.getString("adUnitId"))
    }

    @Test
    fun showAdImplDropsInterstitialRewardsAndEndsAtHiddenOrFailed() {
        initialize()
        // A handmade ad, so the shown events need no loaded inventory.
        val ad = createGarsavanAd("unit", 0.5, "Network", null, "INTER", "creative")
        val handler = AndroidHandler.createHandler()
        runBlocking {
            launch {
                // An interstitial flow: the Reward should be dropped, and the Revenue after Hidden
                // never forwarded, because the show ends at Hidden.
                val events = showFlow(ShowEvent.Success(ad), ShowEvent.Reward(ad), ShowEvent.Clicked(ad), ShowEvent.Hidden(ad), ShowEvent.Revenue(ad))
                GarsavanAds.showAdImpl(coroutineContext, handler, recorder, events, AdFormatType.INTER)
            }.join()
            launch {
                // A rewarded flow that fails first: the Success after Failed should never reach
                // the callback.
                val events = showFlow(ShowEvent.Failed(ad, "broken"), ShowEvent.Success(ad))
                GarsavanAds.showAdImpl(coroutineContext, handler, recorder, events, AdFormatType.REWARD)
            }.join()
        }
        // Runs the callbacks showAdImpl posted through the handler.
        shadowOf(Looper.getMainLooper()).idle()
        // drop(1) skips "onInitialized true"; record puts the error before the unit id, hence
        // "broken unit".
        assertEquals(listOf("onAdShowSuccess unit", "onAdClicked unit", "onAdHidden unit", "onAdShowFailed broken unit"), calls.drop(1))
        assertEquals("unit", awaitEvent("ad_clicked").getString("adUnitId"))
        // The recorded errorInfo wraps the error with the ad format.
        assertEquals("Show failed for REWARD, Error: broken", awaitEvent("ad_show_failed").getString("errorInfo"))
    }

    @Test
    fun aBackendThatIsDownDoesNotThrowIntoTheSdk() {
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening on it,
        // so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val repository = EventsRepository(EventsApiClient("demo-api-key", "http://127.0.0.1:$closedPort"), "cornhole", { 0L }, userId, "1.22.0")
        // Passes by returning: the refused connection must not throw out of the track call.
        runBlocking { repository.trackAdClicked("request", null, "unit", "INTER", "Network", null, false) }
    }

    // Like the ad classes' shared flows, and unlike flowOf, this flow stops once its collector is cancelled.
    private fun showFlow(vararg events: ShowEvent) = flow { events.forEach { emit(it) } }

    private fun initialize(user: String = userId, apiKey: String = "demo-api-key") {
        // Waits for exactly one more callback than were recorded before the call.
        val answers = calls.size
        GarsavanAds.initialize(apiKey, "cornhole", user, "1.22.0", backend.endpoint(), recorder)
        pumpUntil { calls.size > answers }
    }

    private fun load(call: () -> Unit) {
        val answers = calls.size
        call()
        pumpUntil { calls.size > answers }
    }

    private fun show(call: () -> Unit) {
        call()
        // Waits for a Hidden callback; a show that ends in a failure instead only stops at
        // pumpUntil's limit.
        pumpUntil { calls.lastOrNull()?.startsWith("onAdHidden") == true }
    }

    private fun awaitEvent(name: String, user: String = userId, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        pumpUntil {
            // Returns the first match in arrival order, so an earlier event of the same name and
            // user wins unless match narrows it.
            found = backend.events.toList().map(::JSONObject)
                .firstOrNull { it.getString("event") == name && it.getString("userId") == user && match(it) }
            found != null
        }
        // Not null here, since pumpUntil fails the test unless an event was found.
        return found!!
    }

    private fun pumpUntil(condition: () -> Boolean) {
        // 500 rounds of 20 ms give the 10 s named in the failure message, plus the time spent
        // idling the Looper.
        repeat(500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        fail("no answer within 10 s; callbacks: $calls")
    }

    companion object {
        /**
         * Started once for the whole class on port 0, a free port, and shared by all its tests.
         */
        private val backend by lazy { BackendServer(Paths.get("stubs/backend/backend.properties"), 0) }
    }
}
