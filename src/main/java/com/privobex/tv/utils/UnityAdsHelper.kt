/*
 * Fragment and Activity extensions show banner, interstitial and rewarded ads, deferring the Unity
 * path until isSdkReady passes. runWhenReady polls that check on the main looper and then runs the
 * ad action or a timeout callback. Interstitials first pass the AdsConfigManager gate, which may
 * send them to AdMob or StartApp from the cached config, and fall through to Unity only otherwise.
 * Rewarded requests call the reward callback on each shown path where the ad is skipped, times out
 * or throws.
 */
package com.privobex.tv.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup

import com.privobex.tv.R
import com.privobex.tv.ads.AdMobHelper
import com.privobex.tv.ads.AdsConfigManager
import com.privobex.tv.ads.StartAppHelper
import com.privobex.tv.ads.UnityAdsInitializer
import com.privobex.tv.ads.UnityAdsManager
import com.unity3d.ads.UnityAds

/**
 * In direct mode readiness is the SDK's own initialized state; otherwise it is the initCalled flag
 * alone.
 */
private fun isSdkReady(): Boolean {
    return if (UnityAdsInitializer.useUnityDirect) 
        UnityAds.isInitialized()
    else 
        UnityAdsInitializer.initCalled
}

/**
 * Polls until the SDK is ready, then runs action once. With the defaults, retries run at 500, 1000
 * … 8500ms and it gives up at 8500ms. That is one interval past maxWaitMs, because elapsed lags
 * real time. On timeout, action never runs and onTimeout runs instead.
 */
private fun runWhenReady(
    intervalMs: Long = 500L,
    maxWaitMs: Long = 8000L,
    onTimeout: () -> Unit = {},
    action: () -> Unit
) {
    // A retried action or onTimeout runs on the main thread, while the immediate path runs on the
    // caller's thread.
    val handler = Handler(Looper.getMainLooper())
    var elapsed = 0L

    val retry = object : Runnable {
        override fun run() {
            when {
                isSdkReady() -> {
                    Log.d(TAG, "⚡ SDK ready after ${elapsed}ms – running deferred ad action")
                    action()
                }
                // With maxWaitMs 5000 and 500ms steps, elapsed reaches 5000 at the run at 5500ms,
                // so that run fires onTimeout.
                elapsed < maxWaitMs -> {
                    elapsed += intervalMs
                    handler.postDelayed(this, intervalMs)
                }
                else -> {
                    Log.w(TAG, "⏱ Timed out waiting for Ad SDK (${maxWaitMs}ms) – skipping ad")
                    onTimeout()
                }
            }
        }
    }

    // A ready SDK runs action synchronously, before runWhenReady returns, and nothing is posted.
    if (isSdkReady()) {
        action()
    } else {
        Log.d(TAG, "⏳ Ad SDK not ready yet – will retry every ${intervalMs}ms (max ${maxWaitMs}ms)")
        handler.postDelayed(retry, intervalMs)
    }
}

private const val TAG = "!!!ADS!!!"

/**
 * Extension to easily show banner ad in any Fragment.
 * Skips the banner on TV/Leanback devices.
 */
fun androidx.fragment.app.Fragment.showBannerAd(
    container: ViewGroup? = null,
    placementId: String? = null
) {
    // A detached fragment drops the banner; there is no callback to notify.
    val act = activity ?: run {
        Log.e(TAG, "$TAG Cannot show banner in fragment - activity is null")
        return
    }

    if (act.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)) {
        Log.d(TAG, "$TAG Banner skipped on TV/Leanback device")
        return
    }

    val currentPlacementId = placementId ?: CineMatecaConstants.UNITY_BANNER_PLACEMENT
    Log.d(TAG, "$TAG showBannerAd() called in ${this::class.simpleName}")
    Log.d(TAG, "$TAG Final Placement ID: '$currentPlacementId'")
    
    // An empty ID is only logged, and the request still goes ahead.
    if (currentPlacementId.isEmpty()) {
        Log.w(TAG, "$TAG Warning: Final Placement ID is empty! Ad might not show.")
    }

    // The last readiness check runs at 15500ms, and a timeout simply drops the banner because
    // onTimeout keeps its empty default.
    runWhenReady(maxWaitMs = 15000L) {
        try {
            // The activity captured before the wait is used, even if the fragment detached
            // meanwhile.
            val adsManager = UnityAdsManager(act, null)
            // The target falls back to the fragment's banner_container, then to its root view if
            // that is a ViewGroup, and is null once the view is gone.
            val targetContainer = container 
                ?: view?.findViewById<ViewGroup>(R.id.banner_container) 
                ?: (view as? ViewGroup)

            adsManager.loadAndShowBannerAd(currentPlacementId, targetContainer)
        } catch (e: Exception) {
            Log.e(TAG, "$TAG Error showing banner ad: ${e.message}")
        }
    }
}

/**
 * Extension to show interstitial ad with fallback.
 */
fun androidx.fragment.app.Fragment.showInterstitialAd(
    placementId: String? = null,
    onAdClosed: () -> Unit = {}
) {
    // The callback still runs, so the caller's flow continues without an ad.
    val act = activity ?: run {
        Log.e(TAG, "$TAG Cannot show interstitial in fragment - activity is null")
        onAdClosed()
        return
    }
    val adsConfigManager = AdsConfigManager(act)
    // A failed gate calls onAdClosed at once, and no network is tried.
    if (!adsConfigManager.shouldShowInterstitialAd()) {
        onAdClosed()
        return
    }

    // A null cached config skips AdMob and StartApp and goes straight to Unity.
    val config = adsConfigManager.getCachedConfig()
    
    if (config != null) {
        // AdMob wins when both networks are enabled and pass their checks. If AdMob is enabled but
        // fails its frequency check, StartApp is checked next in the same call.
        if (config.google_ads.enabled && adsConfigManager.shouldShowAdWithFrequency("admob")) {
            Log.d(TAG, "$TAG Showing AdMob Interstitial (Frequency check passed)")
            AdMobHelper.showInterstitial(act, onAdClosed)
            // loadInterstitial is called right after the show, with the unit ID from the cached
            // config.
            AdMobHelper.loadInterstitial(act, config.google_ads.interstitial.unit_id)
            return
        } else if (config.startapp.enabled && adsConfigManager.shouldShowAdWithFrequency("startapp")) {
            Log.d(TAG, "$TAG Showing StartApp Interstitial (Frequency check passed)")
            StartAppHelper.showInterstitial(act, onAdClosed)
            return
        }
    }

    val currentPlacementId = placementId ?: CineMatecaConstants.UNITY_INTERSTITIAL_PLACEMENT
    Log.d(TAG, "$TAG showInterstitialAd() called in ${this::class.simpleName} (ID: $currentPlacementId)")

    // onAdClosed doubles as the timeout handler, so the caller resumes after at most 5500ms when
    // the SDK never becomes ready.
    runWhenReady(maxWaitMs = 5000L, onTimeout = onAdClosed) {
        try {
            val adsManager = UnityAdsManager(act, null)
            adsManager.loadAndShowInterstitialAd(currentPlacementId, onAdClosed)
        } catch (e: Exception) {
            Log.e(TAG, "$TAG Error showing interstitial ad: ${e.message}")
            // A throw during setup still closes the flow for the caller.
            onAdClosed()
        }
    }
}

/**
 * Extension to show rewarded ad with fallback.
 * @param onRewardEarned Called with (amount, type) when the reward is granted;
 *   always amount=1 / type="reward".
 */
fun androidx.fragment.app.Fragment.showRewardedAd(
    placementId: String? = null,
    onRewardEarned: (amount: Int, type: String) -> Unit = { _, _ -> }
) {
    // A missing activity grants the reward rather than blocking the user.
    val act = activity ?: run {
        Log.w(TAG, "$TAG showRewardedAd - activity is null, granting reward")
        onRewardEarned(1, "reward")
        return
    }

    val adsConfigManager = AdsConfigManager(act)
    // A frequency skip also grants the reward.
    if (!adsConfigManager.shouldShowRewardedAd()) {
        Log.d(TAG, "$TAG Rewarded skipped by frequency – granting reward anyway")
        onRewardEarned(1, "reward")
        return
    }

    val currentPlacementId = placementId ?: CineMatecaConstants.UNITY_REWARDED_PLACEMENT
    Log.d(TAG, "Rewarded requested in ${this::class.simpleName} (ID: $currentPlacementId)")

    // A timeout grants the fixed reward (1, "reward") after at most 5500ms.
    runWhenReady(maxWaitMs = 5000L, onTimeout = { onRewardEarned(1, "reward") }) {
        try {
            val adsManager = UnityAdsManager(act, null)
            // The callback passes constant values and ignores anything the manager reports.
            adsManager.loadAndShowRewardedAd(currentPlacementId) {
                onRewardEarned(1, "reward")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing rewarded ad: ${e.message}")
            onRewardEarned(1, "reward")
        }
    }
}

/**
 * Extension to easily show banner ad in any Activity.
 */
fun android.app.Activity.showBannerAd(
    container: ViewGroup? = null,
    placementId: String? = null
) {
    // Unlike the Fragment version, this has no Leanback check and no empty-ID warning, and it uses
    // the default wait, so the last check runs at 8500ms.
    val currentPlacementId = placementId ?: CineMatecaConstants.UNITY_BANNER_PLACEMENT
    runWhenReady {
        try {
            val adsManager = UnityAdsManager(this, null)
            // Without a container the banner goes into the activity's content root.
            adsManager.loadAndShowBannerAd(currentPlacementId, container ?: findViewById(android.R.id.content))
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
        }
    }
}

/**
 * Extension to show interstitial ad with fallback in any Activity.
 */
fun android.app.Activity.showInterstitialAd(
    placementId: String? = null,
    onAdClosed: () -> Unit = {}
) {
    // Mirrors the Fragment interstitial, minus the null-activity check.
    val adsConfigManager = AdsConfigManager(this)
    if (!adsConfigManager.shouldShowInterstitialAd()) {
        onAdClosed()
        return
    }

    val config = adsConfigManager.getCachedConfig()
    
    if (config != null) {
        if (config.google_ads.enabled && adsConfigManager.shouldShowAdWithFrequency("admob")) {
            Log.d(TAG, "$TAG [Activity] Showing AdMob Interstitial")
            AdMobHelper.showInterstitial(this, onAdClosed)
            AdMobHelper.loadInterstitial(this, config.google_ads.interstitial.unit_id)
            return
        } else if (config.startapp.enabled && adsConfigManager.shouldShowAdWithFrequency("startapp")) {
            Log.d(TAG, "$TAG [Activity] Showing StartApp Interstitial")
            StartAppHelper.showInterstitial(this, onAdClosed)
            return
        }
    }

    val currentPlacementId = placementId ?: CineMatecaConstants.UNITY_INTERSTITIAL_PLACEMENT
    runWhenReady(maxWaitMs = 5000L, onTimeout = onAdClosed) {
        try {
            val adsManager = UnityAdsManager(this, null)
            adsManager.loadAndShowInterstitialAd(currentPlacementId, onAdClosed)
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            onAdClosed()
        }
    }
}

/**
 * Extension to show rewarded ad with fallback in any Activity.
 */
fun android.app.Activity.showRewardedAd(
    placementId: String? = null,
    onRewardEarned: () -> Unit = {}
) {
    // Unlike the Fragment version, onRewardEarned takes no arguments.
    val adsConfigManager = AdsConfigManager(this)
    if (!adsConfigManager.shouldShowRewardedAd()) {
        Log.d(TAG, "$TAG [Activity] Rewarded skipped by frequency – granting reward anyway")
        onRewardEarned()
        return
    }

    // Readiness is checked once with no retry. When it fails, the reward is granted, as on every
    // path that cannot show the ad.
    if (!isSdkReady()) {
        Log.w(TAG, "$TAG Ad SDK not initialized yet, skipping rewarded request (Activity)")
        onRewardEarned()
        return
    }
    try {
        val currentPlacementId = placementId ?: CineMatecaConstants.UNITY_REWARDED_PLACEMENT
        val adsManager = UnityAdsManager(this, null)
        // The lambda adapts the manager's callback to the no-argument reward.
        adsManager.loadAndShowRewardedAd(currentPlacementId) { onRewardEarned() }
    } catch (e: Exception) {
        Log.e(TAG, "Error: ${e.message}")
        onRewardEarned()
    }
}

/**
 * Shortcut to get unity ad placement ID from constants.
 */
fun getUnityAdPlacementId(placementType: String, fallbackId: String = ""): String {
    // An empty result from the constants counts as missing and yields fallbackId, which itself
    // defaults to an empty string.
    val fromConstants = CineMatecaConstants.getPlacementId(placementType)
    return if (fromConstants.isEmpty()) fallbackId else fromConstants
}
