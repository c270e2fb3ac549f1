/*
 * The start: does Unity's part under Robolectric. It sets an Activity as UnityPlayer.currentActivity,
 * calls the static API of GarsavanAds the way the game does, pumps the main Looper as Unity's loop
 * would until each call has answered, and prints every callback. Surefire leaves it out of the
 * tests; the README gives the command that runs it against the backend stand-in.
 */
package com.garsavan.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityExample implements GarsavanLoadAdCallback, GarsavanShowAdCallback {
    private boolean answered;

    @Test
    public void run() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            GarsavanAds.initialize(setting("apiKey"), setting("appId"), setting("userId"), setting("version"),
                    setting("endpoint"), success -> answer("onInitialized(" + success + ")"));
        } catch (IllegalArgumentException e) {
            System.out.println("initialize threw IllegalArgumentException: " + e.getMessage());
            return;
        }
        pump();
        System.out.println("isInterstitialReady() = " + GarsavanAds.isInterstitialReady());
        GarsavanAds.loadInterstitial(this);
        pump();
        System.out.println("isInterstitialReady() = " + GarsavanAds.isInterstitialReady());
        GarsavanAds.showInterstitial(this);
        pump();
        GarsavanAds.loadRewarded(this);
        pump();
        GarsavanAds.showRewarded(this);
        pump();
        GarsavanAds.deinitialize();
        System.out.println("deinitialize()");
        GarsavanAds.loadInterstitial(this);
        pump();
        Thread.sleep(1000); // lets the last events reach the backend
    }

    private static String setting(String name) {
        return System.getProperty("garsavan." + name, "");
    }

    /** Runs the main Looper until a final callback of the last call has come, 30 seconds at most. */
    private void pump() throws InterruptedException {
        for (int i = 0; i < 1500 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!answered) System.out.println("no answer within 30 s");
        answered = false;
    }

    private void print(String callback) {
        System.out.println("callback " + callback);
    }

    private void answer(String callback) {
        print(callback);
        answered = true;
    }

    @Override public void onAdLoaded(GarsavanAd ad) { answer("onAdLoaded " + ad.print()); }
    @Override public void onAdLoadFailed(String error) { answer("onAdLoadFailed(\"" + error + "\")"); }
    @Override public void onAdShowSuccess(GarsavanAd ad) { print("onAdShowSuccess " + ad.print()); }
    @Override public void onAdClicked(GarsavanAd ad) { print("onAdClicked " + ad.print()); }
    @Override public void onAdRevenuePaid(GarsavanAd ad) { print("onAdRevenuePaid " + ad.print()); }
    @Override public void onAdRewarded(GarsavanAd ad) { print("onAdRewarded " + ad.print()); }
    @Override public void onAdHidden(GarsavanAd ad) { answer("onAdHidden " + ad.print()); }
    @Override public void onAdShowFailed(GarsavanAd ad, String error) { answer("onAdShowFailed(\"" + error + "\") " + ad.print()); }
}
