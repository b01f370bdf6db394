package com.privobex.tv.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * UniversalAdsManager - ads management for Android Mobile and TV
 * 
 * Features:
 * - Ad loading based on device type
 * - Ad display before a video
 * - Periodic ad intervals (10 minutes)
 */
class UniversalAdsManager(
    private val context: Context,
    private val exoPlayer: ExoPlayer? = null,
    private val adsConfigManager: AdsConfigManager? = null
) {
    private val googleAdsManager = GoogleMobileAdsManager(context)
    private val vastAdsManager = AdsManager()
    /**
     * An injected manager takes precedence over a new one.
     */
    private val configManager = adsConfigManager ?: AdsConfigManager(context)
    private var lastAdTime = 0L
    private var adCount = 0

    companion object {
        private const val TAG = "UniversalAdsManager"
        private const val AD_INTERVAL_MS = 10 * 60 * 1000L // 10 minutes
    }

    /**
     * Detect if device is TV or Mobile
     */
    fun isTV(): Boolean {
        val config = context.resources.configuration
        val hasNavBar = hasNavigationBar()
        val screenLayoutSize = config.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
        
        // hasNavigationBar() never returns true, so this holds only when a menu, back or home key
        // is reported and the screen size bucket is LARGE or XLARGE.
        return if (hasNavBar == false && screenLayoutSize >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) {
            true
        } else {
            false
        }
    }

    /**
     * Check if device has navigation bar
     */
    private fun hasNavigationBar(): Boolean? {
        val hasMenuKey = android.view.ViewConfiguration.get(context).hasPermanentMenuKey()
        val hasBackKey = android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_BACK)
        val hasHomeKey = android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_HOME)
        
        // Returns false when any of these keys exists and null otherwise, so callers must compare
        // against false rather than test for true.
        return if (hasMenuKey || hasBackKey || hasHomeKey) {
            false
        } else {
            null
        }
    }

    /**
     * Get device type
     */
    fun getDeviceType(): String {
        return when {
            isTV() -> "TV"
            else -> "MOBILE"
        }
    }

    /**
     * Load and show ad before video
     */
    suspend fun showAdBeforeVideo(activity: Activity): Unit = withContext(Dispatchers.Main) {
        // Errors are logged and swallowed, so callers never learn that no ad appeared.
        try {
            when {
                isTV() -> {
                    Log.d(TAG, "TV Device - Showing TV-optimized ad")
                    // Use interstitial for TV
                    if (adCount % 3 == 0) { // Show interstitial every 3rd video on TV
                        googleAdsManager.loadInterstitialAd(true)
                        if (googleAdsManager.isInterstitialAdReady()) {
                            googleAdsManager.showInterstitialAd(
                                activity = activity,
                                onAdDismissed = { Log.d(TAG, "TV ad dismissed") }
                            )
                        }
                    }
                }
                else -> {
                    Log.d(TAG, "Mobile Device - Showing mobile ad")
                    googleAdsManager.loadInterstitialAd(true)
                    if (googleAdsManager.isInterstitialAdReady()) {
                        googleAdsManager.showInterstitialAd(
                            activity = activity,
                            onAdDismissed = { Log.d(TAG, "Mobile ad dismissed") }
                        )
                    }
                }
            }
            // This is skipped when an exception is thrown, so a failed call keeps the same count
            // and the next call retries the same slot.
            adCount++
        } catch (e: Exception) {
            Log.e(TAG, "Error showing ad: ${e.message}")
        }
    }

    /**
     * Show rewarded ad and reward user
     */
    suspend fun showRewardedAd(activity: Activity, onRewardEarned: (() -> Unit)? = null): Unit = withContext(Dispatchers.Main) {
        try {
            Log.d(TAG, "${getDeviceType()} Device - Loading rewarded ad")
            googleAdsManager.loadRewardedAd(true)
            
            if (googleAdsManager.isRewardedAdReady()) {
                googleAdsManager.showRewardedAd(
                    activity = activity,
                    onRewardEarned = {
                        Log.d(TAG, "User earned reward")
                        onRewardEarned?.invoke()
                    },
                    onAdDismissed = { Log.d(TAG, "Rewarded ad dismissed") }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing rewarded ad: ${e.message}")
        }
    }

    /**
     * Preload ads for faster display
     */
    suspend fun preloadAds(): Unit = withContext(Dispatchers.Default) {
        try {
            Log.d(TAG, "Preloading ads for ${getDeviceType()}")
            googleAdsManager.loadInterstitialAd(true)
            googleAdsManager.loadRewardedAd(true)
            Log.d(TAG, "Ads preloaded successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error preloading ads: ${e.message}")
        }
    }

    /**
     * Check if ad should be shown (respects interval)
     */
    fun shouldShowAd(): Boolean {
        val currentTime = System.currentTimeMillis()
        // lastAdTime starts at 0, so the first check is true. After an update at 1,000,000 ms,
        // this stays false until 1,600,000 ms. A wall-clock jump backwards keeps it false until
        // the clock catches up.
        return (currentTime - lastAdTime) >= AD_INTERVAL_MS
    }

    /**
     * Update last ad time
     */
    fun updateLastAdTime() {
        // Neither this class's show methods nor shouldShowAd() set the time, so callers must call
        // this after an ad plays.
        lastAdTime = System.currentTimeMillis()
    }

    /**
     * Get ad configuration for current device
     */
    fun getAdConfig(): AdConfig {
        return AdConfig(
            adFrequency = if (isTV()) 15 else 5,
            preferRewarded = isTV(),
            allowSkip = true,
            autoPlay = true
        )
    }
}
