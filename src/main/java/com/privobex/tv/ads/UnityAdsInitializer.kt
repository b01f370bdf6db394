/*
 * Starts the ad SDKs, choosing between direct Unity Ads and LevelPlay (IronSource) mediation based
 * on the two ids passed in. With no LevelPlay key, or a key equal to the game id, it initializes
 * Unity Ads directly and preloads the interstitial and rewarded placements once initialization
 * completes. Otherwise it registers listeners through UnityAdsManager and turns on SDK debug
 * logging. It then posts IronSource.init to the main looper and starts AdMob and StartApp from the
 * cached config. The read-only flags initCalled and useUnityDirect let other code pick an ad path;
 * useUnityDirect can turn true later, on the main thread, if LevelPlay init throws.
 */
package com.privobex.tv.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.privobex.tv.utils.CineMatecaConstants
import com.google.android.gms.ads.MobileAds
import com.ironsource.mediationsdk.IronSource
import com.startapp.sdk.adsbase.StartAppSDK
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

object UnityAdsInitializer {

    private const val TAG = "!!!ADS!!!"

    /**
     * Set as soon as either id is non-empty, even if SDK initialization later fails; nothing here
     * resets it to false.
     */
    var initCalled = false
        private set
    /**
     * True in direct mode, or after LevelPlay init throws inside the posted task, so a read right
     * after initialize() returns may still see false.
     */
    var useUnityDirect = false
        private set

    fun initialize(context: Context, appKey: String, unityGameId: String) {
        // Skips only when both ids are empty; an empty app key with a non-empty game id still goes
        // to direct mode.
        if (appKey.isEmpty() && unityGameId.isEmpty()) {
            Log.w(TAG, "!!!ADS!!! No app key or game id provided, skipping ad initialization")
            return
        }

        initCalled = true

        // fall back to direct Unity Ads when no LevelPlay app key is configured or it equals the game id
        val shouldUseDirectUnity = appKey.isEmpty() || appKey == unityGameId
        // Example: app key "" with game id "123" goes direct; "abc" with "abc" goes direct; "abc"
        // with "123" takes the LevelPlay path.
        if (shouldUseDirectUnity) {
            useUnityDirect = true
            Log.w(TAG, "!!!ADS!!! Falling back to direct Unity Ads (game id=$unityGameId)")
            try {
                UnityAds.initialize(context, unityGameId, false, object : IUnityAdsInitializationListener {
                    // Preloading waits for this callback because loadAdUnit returns early until
                    // UnityAds.isInitialized() is true.
                    override fun onInitializationComplete() {
                        Log.d(TAG, "!!!ADS!!! UnityAds.initialize() Complete (Direct Mode). Pre-loading standard units...")
                        loadAdUnit(CineMatecaConstants.UNITY_INTERSTITIAL_PLACEMENT)
                        loadAdUnit(CineMatecaConstants.UNITY_REWARDED_PLACEMENT)
                    }

                    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                        Log.e(TAG, "!!!ADS!!! UnityAds.initialize() Failed: $message")
                    }
                })
                Log.d(TAG, "!!!ADS!!! UnityAds.initialize() called successfully (Direct Mode)")
            } catch (e: Exception) {
                Log.e(TAG, "!!!ADS!!! Exception while initializing UnityAds direct: ${e.message}", e)
            }
            // Returning here keeps direct mode from also starting LevelPlay, AdMob and StartApp.
            return
        }

        try {
            Log.d(TAG, "!!!ADS!!! Initializing LevelPlay with Key: $appKey")

            // Register LevelPlay listeners
            UnityAdsManager.initializeListeners()

            // Enable full debugging
            IronSource.setLogListener { tag, message, level ->
                Log.d("LevelPlayInternal", "[$tag] $message")
                // A message containing "error" in any letter case is logged a second time at error
                // level.
                if (message.contains("error", ignoreCase = true)) {
                    Log.e("LevelPlayInternal", "!!!ADS!!! CRYSTAL ERROR: $message")
                }
            }
            IronSource.setAdaptersDebug(true)
            IronSource.shouldTrackNetworkState(context, true)

            Log.d(TAG, "!!!ADS!!! Posting init() to Main Thread Handler...")
            // The posted block runs later on the main thread, even when initialize() itself is
            // called there, and the steps after this post do not wait for it.
            Handler(Looper.getMainLooper()).post {
                try {
                    Log.d(TAG, "!!!ADS!!! [MainThread] Block reached. Starting IronSource.init with $appKey...")
                    IronSource.init(context, appKey, IronSource.AD_UNIT.REWARDED_VIDEO,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.BANNER)
                    Log.d(TAG, "!!!ADS!!! [MainThread] IronSource.init() called successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "!!!ADS!!! [MainThread] CRITICAL ERROR during init: ${e.message}")
                    // This fallback initializes Unity Ads without a listener, so no placements are
                    // preloaded from this path.
                    useUnityDirect = true
                    Log.w(TAG, "!!!ADS!!! LevelPlay init failed, enabling Unity direct fallback")
                    try { UnityAds.initialize(context, unityGameId, false) } catch (ignored: Exception) {}
                }
            }
            Log.d(TAG, "!!!ADS!!! LevelPlay initialization sequence background task finished")

            // Also initialize AdMob and StartApp
            val config = AdsConfigManager(context).getCachedConfig()
            // AdMob and StartApp are started only on the LevelPlay path, and only when a cached
            // config exists.
            if (config != null) {
                if (config.google_ads.enabled) {
                    Log.d(TAG, "!!!ADS!!! Initializing AdMob...")
                    MobileAds.initialize(context) {}
                    // Loading an interstitial needs an Activity; with any other context only the
                    // AdMob SDK is initialized.
                    if (context is Activity) {
                        AdMobHelper.loadInterstitial(context, config.google_ads.interstitial.unit_id)
                    }
                }
                if (config.startapp.enabled) {
                    Log.d(TAG, "!!!ADS!!! Initializing StartApp with ID: ${config.startapp.app_id}")
                    StartAppSDK.init(context, config.startapp.app_id, false)
                    StartAppSDK.setUserConsent(context, "passthrough", System.currentTimeMillis(), false)
                }
            }
        } catch (e: Exception) {
            // An exception anywhere before or after the post is logged and swallowed, and the
            // remaining setup steps in this block are skipped.
            Log.e(TAG, "!!!ADS!!! Exception during LevelPlay setup: ${e.message}", e)
        }
    }

    fun loadAdUnit(placementId: String) {
        // Does nothing until Unity Ads reports itself initialized, and a skipped call is not
        // retried.
        if (!UnityAds.isInitialized()) return
        Log.d(TAG, "!!!ADS!!! [UnityDirect] Pre-loading placement: $placementId")
        // Load results are only logged; nothing here records whether a placement is ready.
        UnityAds.load(placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(loadedPlacementId: String) {
                Log.d(TAG, "!!!ADS!!! [UnityDirect] Ad unit pre-loaded: $loadedPlacementId")
            }

            override fun onUnityAdsFailedToLoad(failedPlacementId: String, error: UnityAds.UnityAdsLoadError?, message: String?) {
                Log.e(TAG, "!!!ADS!!! [UnityDirect] Ad unit pre-load failed: $failedPlacementId - $message")
            }
        })
    }
}
