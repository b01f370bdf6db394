/*
 * Each instance holds its own interstitial slot and rewarded slot. Loading suspends until AdMob
 * answers, then stores the ad or null. Showing takes the ad out of its slot first, so each loaded
 * ad is shown once and readiness stays false until the next load. Both show methods route
 * dismissal and show failure to the same callback.
 */
package com.privobex.tv.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.privobex.tv.utils.CineMatecaConstants
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * One AdMob interstitial and one rewarded ad, on the unit ids the admin API sets. A load waits for
 * its result, so readiness can be asked right after it; a failed load leaves nothing ready.
 */
class GoogleMobileAdsManager(private val context: Context) {

    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null

    suspend fun loadInterstitialAd(forceReload: Boolean) {
        val unitId = CineMatecaConstants.GOOGLE_INTERSTITIAL_ID
        // Without forceReload a waiting ad is kept; with it, the slot is replaced by the new
        // result, so a failed forced load empties a slot that held a ready ad.
        if (unitId.isEmpty() || (interstitial != null && !forceReload)) return
        // Resumed exactly once, with the loaded ad or with null on failure.
        interstitial = suspendCoroutine { cont ->
            InterstitialAd.load(context, unitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) = cont.resume(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = cont.resume(null)
            })
        }
    }

    fun isInterstitialAdReady(): Boolean = interstitial != null

    /** onAdDismissed runs when the ad closes or fails to show, or at once when none is ready. */
    fun showInterstitialAd(activity: Activity, onAdDismissed: () -> Unit) {
        val ad = interstitial ?: return onAdDismissed()
        // Cleared before showing, so isInterstitialAdReady reports false from here on.
        interstitial = null
        ad.fullScreenContentCallback = dismissed(onAdDismissed)
        ad.show(activity)
    }

    suspend fun loadRewardedAd(forceReload: Boolean) {
        val unitId = CineMatecaConstants.GOOGLE_REWARDED_ID
        // The same keep-or-replace rule as for interstitials.
        if (unitId.isEmpty() || (rewarded != null && !forceReload)) return
        rewarded = suspendCoroutine { cont ->
            RewardedAd.load(context, unitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) = cont.resume(ad)
                override fun onAdFailedToLoad(error: LoadAdError) = cont.resume(null)
            })
        }
    }

    fun isRewardedAdReady(): Boolean = rewarded != null

    /** onRewardEarned runs only when the user earns the reward; onAdDismissed as for interstitials. */
    fun showRewardedAd(activity: Activity, onRewardEarned: () -> Unit, onAdDismissed: () -> Unit) {
        val ad = rewarded ?: return onAdDismissed()
        rewarded = null
        ad.fullScreenContentCallback = dismissed(onAdDismissed)
        // The reward callback and the dismissal callback are separate, so after an earned reward
        // onAdDismissed still runs when the ad closes.
        ad.show(activity) { onRewardEarned() }
    }

    /**
     * Dismissal and failure to show both end in onAdDismissed, so the caller continues either way.
     */
    private fun dismissed(onAdDismissed: () -> Unit) = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() = onAdDismissed()
        override fun onAdFailedToShowFullScreenContent(error: AdError) = onAdDismissed()
    }
}
