/*
 * Loads the ads configuration from the admin API, maps the returned settings into an
 * AdsRemoteConfig, and keeps it both in memory and as JSON in private shared preferences with a
 * fetch timestamp. fetchAdsConfig is the only method that refreshes this data. It skips the
 * network while the stored timestamp is under five minutes old, and it falls back to the stored
 * JSON on any failure. The same fetch also writes auth, force-update and security flags into
 * UserPreferences. The getters read the in-memory copy first, then decode the stored JSON, then
 * fall back to a default. Separate click counters in the same preferences file decide on which
 * call an interstitial, rewarded or per-network ad is due.
 */
package com.privobex.tv.ads

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Manages remote ads configuration, cached in shared preferences.
 */
class AdsConfigManager(private val context: Context) {

    companion object {
        private const val TAG = "AdsConfigManager"
        private const val PREF_ADS_CONFIG = "ads_config"
        private const val PREF_CONFIG_JSON = "ads_config_json"
        private const val PREF_LAST_FETCH = "ads_config_last_fetch"
        private const val PREF_INTERSTITIAL_COUNT = "ad_interstitial_click_count"
        private const val PREF_REWARDED_COUNT = "ad_rewarded_click_count"

        /**
         * 5 * 60 * 1000 = 300000 ms; isCacheValid compares the age of PREF_LAST_FETCH against
         * this.
         */
        private const val CACHE_DURATION_MS = 5 * 60 * 1000L   // 5-minute cache

        // Default frequency: show ad every 6 clicks; rewarded every 3 clicks
        const val INTERSTITIAL_FREQUENCY = 6
        /**
         * Both are public and apply to every instance; unlike the network frequencies, they are
         * not read from the remote config.
         */
        const val REWARDED_FREQUENCY = 3
    }

    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(PREF_ADS_CONFIG, Context.MODE_PRIVATE)

    /**
     * In-memory copy, set only after a successful fetch and cleared by clearCache. When it is
     * null, each getter decodes the stored JSON again on every call.
     */
    private var cachedConfig: AdsRemoteConfig? = null

    /**
     * Runs on the IO dispatcher because it does network and preferences work. It returns null only
     * when there is no fresh network result and no decodable stored JSON.
     */
    suspend fun fetchAdsConfig(forceRefresh: Boolean = false): AdsRemoteConfig? =
        withContext(Dispatchers.IO) {
            try {
                // Return cached value while still fresh
                if (!forceRefresh && isCacheValid()) {
                    Log.d(TAG, "Using cached ads config")
                    // The timestamp can be fresh while this instance has no in-memory copy, for
                    // example just after construction, so the stored JSON is decoded instead.
                    return@withContext cachedConfig ?: getCachedConfig()
                }

                Log.d(TAG, "Fetching ads config from server")
                val api = com.privobex.tv.api.AdminApiClient.getService()
                val response = api.getSettings("YOUR_ADMIN_SETTINGS_CODE")

                // A non-2xx response or an empty body takes the else branch and returns the stored
                // config, whatever its age.
                if (response.isSuccessful && response.body() != null) {
                    val settings = response.body()!!
                    
                    // Check if Unity is enabled for any placement
                    val isUnityEnabled = settings.unityads_banner == 1 || 
                                        settings.unityads_interstitial == 1 ||
                                        settings.default_network == "UnityAds" ||
                                        settings.default_network_player == "UnityAds"

                    android.util.Log.d("!!!ADS!!!", "Settings received from API. Unity Banner: ${settings.unityads_banner}, IS Banner: ${settings.ironsource_banner}, Default Net: ${settings.default_network}")
                    
                    // Log the IDs used for the mapping below
                    val idToUse = settings.ironsource_app_key ?: settings.unity_game_id
                    // In the mapping below, each Unity placement's unit id prefers the IronSource
                    // name, then the Unity id, then a fixed default name. Banner and interstitial
                    // are also enabled whenever default_network is "UnityAds".
                    android.util.Log.d("!!!ADS!!!", "Mapping IDs -> AppKey: $idToUse, Banner: ${settings.unity_banner_placement_id}, Inter: ${settings.unity_interstitial_placement_id}")

                    // Fetch app parameters
                    var forceUpdate = false
                    // This second call is isolated in its own try, so its failure only leaves
                    // forceUpdate false and auth untouched; the ads config is still built and
                    // saved.
                    try {
                        val appParamsResponse = api.getAppVersion()
                        if (appParamsResponse.isSuccessful) {
                            appParamsResponse.body()?.let {
                                // Update global authMandatory flag
                                com.privobex.tv.utils.UserPreferences.authMandatory = it.auth
                                // Only the value 1 counts as a forced update; null or any other
                                // number gives false.
                                forceUpdate = it.force_update == 1
                                Log.d(TAG, "Auth Mandatory: ${it.auth}, Force Update: $forceUpdate")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error fetching app params: ${e.message}")
                    }

                    // Convert Settings to AdsRemoteConfig for app logic
                    val config = AdsRemoteConfig(
                        status = 200,
                        unity = UnityAdsConfig(
                            enabled = isUnityEnabled,
                            game_id = settings.unity_game_id ?: "",
                            app_key = settings.ironsource_app_key ?: settings.unity_game_id ?: "",
                            banner = AdPlacement(
                                enabled = settings.unityads_banner == 1 || settings.ironsource_banner == 1 || settings.default_network == "UnityAds",
                                unit_id = settings.ironsource_banner_placement_name ?: settings.unity_banner_placement_id ?: "Banner_Android"
                            ),
                            interstitial = AdPlacement(
                                enabled = settings.unityads_interstitial == 1 || settings.ironsource_interstitial == 1 || settings.default_network == "UnityAds",
                                unit_id = settings.ironsource_interstitial_placement_name ?: settings.unity_interstitial_placement_id ?: "Interstitial_Android"
                            ),
                            rewarded = AdPlacement(
                                enabled = settings.wach_ads_to_unlock == 1 || settings.wach_ads_to_unlock_player == 1,
                                unit_id = settings.ironsource_reward_placement_name ?: settings.unity_reward_placement_id ?: "Rewarded_Android"
                            ),
                            unity_show = settings.unity_show ?: 0
                        ),
                        google_ads = GoogleAdsConfig(
                            enabled = settings.admob_enabled == 1,
                            banner = AdPlacement(enabled = settings.admob_enabled == 1, unit_id = settings.admob_banner_unit_id ?: ""),
                            interstitial = AdPlacement(enabled = settings.admob_enabled == 1, unit_id = settings.admob_interstitial_unit_id ?: ""),
                            rewarded = AdPlacement(enabled = settings.admob_enabled == 1, unit_id = settings.admob_rewarded_unit_id ?: ""),
                            frequency = settings.admob_frequency ?: 3
                        ),
                        startapp = StartAppConfig(
                            enabled = settings.startapp_enabled == 1,
                            app_id = settings.startapp_app_id ?: "",
                            frequency = settings.startapp_frequency ?: 3
                        ),
                        player = PlayerAdsConfig(
                            ads_enabled = true,
                            unlock_content_with_ads = settings.wach_ads_to_unlock_player == 1 || settings.wach_ads_to_unlock == 1,
                            show_interstitial_before_play = settings.ad_show_interstitial == 1 || settings.ad_interstitial == 1
                        ),
                        update = UpdateConfig(
                            latestVersion = settings.latestVersion ?: "",
                            update_title = settings.update_title ?: "Update Available",
                            releaseNotes = settings.releaseNotes ?: "",
                            download_url = settings.url ?: settings.app_url_android ?: "",
                            force_update = forceUpdate
                        )
                    )

                    // Load security settings from API
                    com.privobex.tv.utils.UserPreferences.adminSettingsCode = "YOUR_ADMIN_SETTINGS_CODE"
                    // These security flags, like authMandatory above, are written only on a
                    // successful settings fetch. A cached or failed path leaves the previous
                    // values in UserPreferences. maxDevices defaults to 3 when the API omits it.
                    com.privobex.tv.utils.UserPreferences.vpnBlock = settings.vpn == 1
                    com.privobex.tv.utils.UserPreferences.rootDetection = settings.root_detection == 1
                    com.privobex.tv.utils.UserPreferences.deviceManagement = settings.device_management == 1
                    com.privobex.tv.utils.UserPreferences.maxDevices = settings.max_devices ?: 3
                    Log.d(TAG, "Security flags: vpn=${com.privobex.tv.utils.UserPreferences.vpnBlock}, root=${com.privobex.tv.utils.UserPreferences.rootDetection}, devices=${com.privobex.tv.utils.UserPreferences.deviceManagement}(max=${com.privobex.tv.utils.UserPreferences.maxDevices})")

                    Log.d(TAG, "Ads config mapped from Settings successfully: ${config.unity.game_id} (unlock_with_ads=${config.player.unlock_content_with_ads})")
                    Log.d(TAG, "Update Info: Version=${config.update.latestVersion}, Title=${config.update.update_title}, URL=${config.update.download_url}")
                    // The JSON and the timestamp are written together, so the five-minute window
                    // starts from this save. If encoding fails, the in-memory copy is still set
                    // below.
                    saveConfig(config)
                    cachedConfig = config
                    config
                } else {
                    Log.w(TAG, "Failed to fetch ads config: ${response.message()}")
                    getCachedConfig()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching ads config: ${e.message}")
                // Any exception in the fetch or the mapping ends here, so callers never see the
                // exception, only the stored config or null.
                getCachedConfig()
            }
        }

    /**
     * Decodes on every call with the default Json settings. A missing key gives null, and
     * malformed or incompatible JSON is logged and also gives null.
     */
    fun getCachedConfig(): AdsRemoteConfig? {
        return try {
            val json = sharedPrefs.getString(PREF_CONFIG_JSON, null)
            if (json != null) Json.decodeFromString(AdsRemoteConfig.serializer(), json) else null
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding cached config: ${e.message}")
            null
        }
    }

    private fun saveConfig(config: AdsRemoteConfig) {
        try {
            val json = Json.encodeToString(AdsRemoteConfig.serializer(), config)
            // The edit extension applies the change asynchronously by default, so a read right
            // after may still see the old value only from disk.
            sharedPrefs.edit {
                putString(PREF_CONFIG_JSON, json)
                putLong(PREF_LAST_FETCH, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving config: ${e.message}")
        }
    }

    private fun isCacheValid(): Boolean {
        // With no stored timestamp the default 0 makes the age equal to the current epoch time,
        // far above 300000, so the first call always fetches.
        val lastFetch = sharedPrefs.getLong(PREF_LAST_FETCH, 0L)
        return (System.currentTimeMillis() - lastFetch) < CACHE_DURATION_MS
    }

    /**
     * Returns app_key when it is non-empty, otherwise game_id. When there is no config it returns
     * "".
     */
    fun getUnityGameId(): String =
        (cachedConfig ?: getCachedConfig())?.unity?.let { it.app_key?.takeIf { k -> k.isNotEmpty() } ?: it.game_id } ?: ""

    /**
     * Matches type exactly and case-sensitively; any other string, or a missing config, yields "".
     */
    fun getGoogleAdsUnitId(type: String): String =
        (cachedConfig ?: getCachedConfig())?.google_ads?.let { ads ->
            when (type) {
                "banner"       -> ads.banner.unit_id
                "interstitial" -> ads.interstitial.unit_id
                "rewarded"     -> ads.rewarded.unit_id
                else           -> ""
            }
        } ?: ""

    /**
     * Defaults to true when no config exists, so player ads stay on before the first successful
     * fetch.
     */
    fun isPlayerAdsEnabled(): Boolean =
        cachedConfig?.player?.ads_enabled
            ?: getCachedConfig()?.player?.ads_enabled
            ?: true

    fun shouldShowInterstitialBeforePlay(): Boolean =
        cachedConfig?.player?.show_interstitial_before_play
            ?: getCachedConfig()?.player?.show_interstitial_before_play
            ?: false

    // ── Frequency capping ────────────────────────────────────────────────────────

    fun shouldShowAdWithFrequency(network: String): Boolean {
        // With no config at all, no ad is shown and the counter is not advanced.
        val config = cachedConfig ?: getCachedConfig() ?: return false
        // The network name is lowercased only to choose the frequency; unknown networks use 3.
        val frequency = when (network.lowercase()) {
            "admob"    -> config.google_ads.frequency
            "startapp" -> config.startapp.frequency
            else       -> 3
        }
        // The counter key uses the name as passed, so "AdMob" and "admob" keep separate counters
        // while sharing one frequency.
        val key = "click_count_$network"
        val count = sharedPrefs.getInt(key, 0) + 1
        // Example with frequency 3: calls one and two store 1 and 2 and return false; call three
        // reaches 3, resets to 0 and returns true. A frequency of 0 or 1 returns true on every
        // call.
        return if (count >= frequency) {
            sharedPrefs.edit { putInt(key, 0) }
            true
        } else {
            sharedPrefs.edit { putInt(key, count) }
            false
        }
    }

    fun shouldShowInterstitialAd(): Boolean {
        // The count survives restarts because it lives in preferences. With frequency 6, calls one
        // to five return false and the sixth resets to 0 and returns true.
        val count = sharedPrefs.getInt(PREF_INTERSTITIAL_COUNT, 0) + 1
        return if (count >= INTERSTITIAL_FREQUENCY) {
            sharedPrefs.edit { putInt(PREF_INTERSTITIAL_COUNT, 0) }
            Log.d(TAG, "!!!ADS!!! Interstitial frequency reached ($INTERSTITIAL_FREQUENCY) – showing ad")
            true
        } else {
            sharedPrefs.edit { putInt(PREF_INTERSTITIAL_COUNT, count) }
            Log.d(TAG, "!!!ADS!!! Interstitial skipped ($count/$INTERSTITIAL_FREQUENCY)")
            false
        }
    }

    fun shouldShowRewardedAd(): Boolean {
        val count = sharedPrefs.getInt(PREF_REWARDED_COUNT, 0) + 1
        // With REWARDED_FREQUENCY 3, every third call returns true; the counter is independent of
        // the interstitial counter.
        return if (count >= REWARDED_FREQUENCY) {
            sharedPrefs.edit { putInt(PREF_REWARDED_COUNT, 0) }
            Log.d(TAG, "!!!ADS!!! Rewarded frequency reached ($REWARDED_FREQUENCY) – showing ad")
            true
        } else {
            sharedPrefs.edit { putInt(PREF_REWARDED_COUNT, count) }
            Log.d(TAG, "!!!ADS!!! Rewarded skipped ($count/$REWARDED_FREQUENCY)")
            false
        }
    }

    fun clearCache() {
        // Clearing the whole file also removes the fetch timestamp and every click counter. The
        // next fetch therefore goes to the network, and all frequency counts restart from zero.
        sharedPrefs.edit { clear() }
        cachedConfig = null
    }
}
