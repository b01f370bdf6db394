/*
 * Keeps the app's ad settings as process-wide values that start at built-in defaults and are
 * overwritten by one suspend call that fetches a config through AdsConfigManager. Readers see
 * server values only after initialize has returned. If the fetch returns null or throws, the
 * defaults or earlier values stay. Setters are private, so only initialize and reset change state.
 * getPlacementId and isAdTypeEnabled map an ad type name, ignoring case, onto the three Unity
 * placement values.
 */
package com.privobex.tv.utils

import android.content.Context
import android.util.Log
import com.privobex.tv.ads.AdsConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CineMatecaConstants - Holds the ad configuration loaded from the API
 */
object CineMatecaConstants {
    
    private const val TAG = "!!!ADS!!!"

    
    // Global Ad Settings - Controlled by API
    var SHOW_INTERSTITIAL_BEFORE_PLAY = false
        private set
    var UNLOCK_CONTENT_WITH_ADS = false
        private set
    
    // Unity Ads Configuration - Loaded dynamically from API
    var UNITY_GAME_ID = ""
        private set
    var UNITY_APP_KEY = ""
        private set
    var UNITY_BANNER_PLACEMENT = "banner_placement"
        private set
    var UNITY_INTERSTITIAL_PLACEMENT = "interstitial_placement"
        private set
    var UNITY_REWARDED_PLACEMENT = "reward_placement"
        private set
    var UNITY_SHOW_FREQUENCY = 0
        private set
    
    // Google AdMob Configuration
    var GOOGLE_BANNER_ID = ""
        private set
    var GOOGLE_INTERSTITIAL_ID = ""
        private set
    var GOOGLE_REWARDED_ID = ""
        private set
    
    // Player Settings - Controlled by API
    var ADS_ENABLED_IN_PLAYER = true
        private set
    
    /**
     * Initialize configuration from API
     */
    suspend fun initialize(context: Context) {
        // Runs the config fetch and every field write on the IO dispatcher, so the calling
        // coroutine's thread is not blocked.
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "!!!ADS!!! Initializing CineMatecaConstants from API...")
                
                val adsConfigManager = AdsConfigManager(context)
                val config = adsConfigManager.fetchAdsConfig(forceRefresh = true)
                
                // A null config leaves every field untouched, including values kept from an
                // earlier successful call.
                if (config != null) {
                    // Update Unity configuration
                    UNITY_GAME_ID = config.unity.game_id.takeIf { it.isNotEmpty() } ?: ""
                    // An empty app_key falls back to the game id assigned just above, so an empty
                    // game id and an empty key both end up as "".
                    UNITY_APP_KEY = config.unity.app_key.takeIf { it.isNotEmpty() } ?: UNITY_GAME_ID
                    // Empty placement ids fall back to the same names as the declared defaults, so
                    // after a load the three Unity placements are never empty.
                    UNITY_BANNER_PLACEMENT = config.unity.banner.unit_id.takeIf { it.isNotEmpty() } ?: "banner_placement"
                    UNITY_INTERSTITIAL_PLACEMENT = config.unity.interstitial.unit_id.takeIf { it.isNotEmpty() } ?: "interstitial_placement"
                    UNITY_REWARDED_PLACEMENT = config.unity.rewarded.unit_id.takeIf { it.isNotEmpty() } ?: "reward_placement"
                    // Copied as given, with no range check; the default is 0.
                    UNITY_SHOW_FREQUENCY = config.unity.unity_show
                    
                    // Update Google configuration
                    GOOGLE_BANNER_ID = config.google_ads.banner.unit_id.takeIf { it.isNotEmpty() } ?: ""
                    GOOGLE_INTERSTITIAL_ID = config.google_ads.interstitial.unit_id.takeIf { it.isNotEmpty() } ?: ""
                    GOOGLE_REWARDED_ID = config.google_ads.rewarded.unit_id.takeIf { it.isNotEmpty() } ?: ""
                    
                    // Update Player settings
                    ADS_ENABLED_IN_PLAYER = config.player.ads_enabled
                    
                    // Update Global Ad settings from player config
                    SHOW_INTERSTITIAL_BEFORE_PLAY = config.player.show_interstitial_before_play
                    UNLOCK_CONTENT_WITH_ADS = config.player.unlock_content_with_ads
                    
                    Log.d(TAG, "!!!ADS!!! \u00e2\u0153\u2026 Configuration loaded successfully")
                    Log.d(TAG, "!!!ADS!!!   Unity App Key: $UNITY_APP_KEY")
                    Log.d(TAG, "!!!ADS!!!   Banner Placement: $UNITY_BANNER_PLACEMENT")
                    Log.d(TAG, "!!!ADS!!!   Interstitial Placement: $UNITY_INTERSTITIAL_PLACEMENT")
                    Log.d(TAG, "!!!ADS!!!   Rewarded Placement: $UNITY_REWARDED_PLACEMENT")
                    Log.d(TAG, "!!!ADS!!!   Unity Show Frequency: $UNITY_SHOW_FREQUENCY")
                } else {
                    Log.w(TAG, "!!!ADS!!! \u00e2\u0161\u00a0\u00ef\u00b8\u008f No configuration loaded, using defaults")
                }
            } catch (e: Exception) {
                // Any exception, even one thrown partway through the assignments, is logged and
                // swallowed. Some fields may then hold new values while the rest keep their old
                // ones.
                Log.e(TAG, "!!!ADS!!! \u00e2\u009d\u0152 Error initializing CineMatecaConstants: ${e.message}", e)
            }
        }
    }
    
    /**
     * Get Unity placement ID by ad type
     */
    fun getPlacementId(type: String): String {
        // Lowercasing makes "Banner" and "BANNER" both match. An unknown type such as "video" is
        // logged and returned unchanged as its own placement id.
        return when (type.lowercase()) {
            "banner" -> UNITY_BANNER_PLACEMENT
            "interstitial" -> UNITY_INTERSTITIAL_PLACEMENT
            "rewarded" -> UNITY_REWARDED_PLACEMENT
            else -> {
                Log.w(TAG, "Unknown placement type: $type")
                type
            }
        }
    }
    
    /**
     * Check if specific ad type is enabled
     */
    fun isAdTypeEnabled(type: String): Boolean {
        // Every assignment in this object replaces an empty placement with a default name, so the
        // three known types report true; any other type reports false.
        return when (type.lowercase()) {
            "banner" -> UNITY_BANNER_PLACEMENT.isNotEmpty()
            "interstitial" -> UNITY_INTERSTITIAL_PLACEMENT.isNotEmpty()
            "rewarded" -> UNITY_REWARDED_PLACEMENT.isNotEmpty()
            else -> false
        }
    }
    
    /**
     * Reset to defaults
     */
    fun reset() {
        // These values match the property initializers above, so a changed default has to be
        // changed in both places.
        UNITY_GAME_ID = ""
        UNITY_APP_KEY = ""
        UNITY_BANNER_PLACEMENT = "banner_placement"
        UNITY_INTERSTITIAL_PLACEMENT = "interstitial_placement"
        UNITY_REWARDED_PLACEMENT = "reward_placement"
        UNITY_SHOW_FREQUENCY = 0
        GOOGLE_BANNER_ID = ""
        GOOGLE_INTERSTITIAL_ID = ""
        GOOGLE_REWARDED_ID = ""
        ADS_ENABLED_IN_PLAYER = true
        SHOW_INTERSTITIAL_BEFORE_PLAY = false
        UNLOCK_CONTENT_WITH_ADS = false
        Log.d(TAG, "Reset to defaults")
    }
}
