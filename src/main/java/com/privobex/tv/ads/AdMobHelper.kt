/*
 * Process-wide state: at most one loaded interstitial, plus a flag for a load in flight.
 * loadInterstitial fills the slot; showInterstitial empties it before showing, so each ad is shown
 * once and the next load can start.
 */
package com.privobex.tv.ads

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Keeps one AdMob interstitial loaded and shows it. onAdClosed runs on every way out: the ad was
 * dismissed, could not be shown, or none was loaded (then at once).
 */
object AdMobHelper {

    private const val TAG = "AdMobHelper"

    private var interstitial: InterstitialAd? = null
    private var loading = false

    fun loadInterstitial(activity: Activity, adUnitId: String) {
        // An empty unit id, an ad already waiting or a load in flight makes the call do nothing,
        // so at most one load runs.
        if (adUnitId.isEmpty() || interstitial != null || loading) return
        loading = true
        InterstitialAd.load(activity, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                loading = false
                interstitial = ad
            }

            // A failed load leaves the slot empty and clears the flag, so the next call tries
            // again.
            override fun onAdFailedToLoad(error: LoadAdError) {
                loading = false
                Log.w(TAG, "Interstitial failed to load: ${error.message}")
            }
        })
    }

    fun showInterstitial(activity: Activity, onAdClosed: () -> Unit) {
        val ad = interstitial
        if (ad == null) {
            // No ad loaded: the caller continues at once.
            onAdClosed()
            return
        }
        // Taken out first, so a load started right after this call prepares the next one.
        interstitial = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = onAdClosed()

            override fun onAdFailedToShowFullScreenContent(error: AdError) = onAdClosed()
        }
        ad.show(activity)
    }
}
