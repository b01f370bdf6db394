package com.privobex.tv

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.privobex.tv.ads.AdsConfigManager
import com.privobex.tv.ads.AdsRemoteConfig
import com.privobex.tv.ads.UnityAdsInitializer
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.providers.AniWorldProvider
import com.privobex.tv.providers.SerienStreamProvider
import com.privobex.tv.utils.AppLanguageManager
import com.privobex.tv.utils.CacheUtils
import com.privobex.tv.utils.CineMatecaConstants
import com.privobex.tv.utils.DnsResolver
import com.privobex.tv.utils.IsrgRootTrustProvider
import com.privobex.tv.utils.UserDataCache
import com.privobex.tv.utils.UserPreferences
import com.google.firebase.analytics.FirebaseAnalytics
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.conscrypt.Conscrypt

open class CineMatecaApp : Application() {
    companion object {
        lateinit var database: AppDatabase
            private set

        lateinit var instance: CineMatecaApp
            private set
    }

    override fun attachBaseContext(base: Context) {
        // Apply the per-app language to the base context.
        super.attachBaseContext(AppLanguageManager.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so code run later in onCreate can read it. Reading it earlier throws.
        instance = this
        
        FirebaseAnalytics.getInstance(this)

        val conscrypt = Conscrypt.newProvider()
        // Position 1 makes Conscrypt the most preferred security provider. It is installed before
        // the trust provider and before any component below that may open connections.
        Security.insertProviderAt(conscrypt, 1)

        // Install the ISRG Root trust provider.
        IsrgRootTrustProvider.install()

        UserPreferences.setup(this)

        // Must follow UserPreferences.setup, which has to run before dohProviderUrl is read.
        DnsResolver.setDnsUrl(UserPreferences.dohProviderUrl)

        database = AppDatabase.setup(this)
        CoroutineScope(Dispatchers.IO).launch { UserDataCache.follow(database) }

        // Initialize the stream providers at app startup.
        SerienStreamProvider.initialize(this)
        AniWorldProvider.initialize(this)

        // Initialize constants and ads: check local cache first for immediate SDK
        // init, then fetch fresh config from API in background and re-init only if
        // keys changed.
        initializeAppComponents()

        // Automated cache clearing, delayed after launch; shorter delay on TV.
        val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val cacheClearDelay = if (isTv) 200L else 500L
        CacheUtils.autoClearIfNeeded(this, delayMs = cacheClearDelay)
    }

    private fun initializeAppComponents() {
        val adsConfigManager = AdsConfigManager(this)
        // Keep the cached config from before the network fetch so key changes can be detected.

        // PHASE 1: Init SDK immediately from local cache.
        val localConfig = adsConfigManager.getCachedConfig()
        if (localConfig != null) {
            val gameId = localConfig.unity.game_id
            // An empty app_key falls back to game_id. For example, app_key "" and game_id "g1"
            // give appKey "g1".
            val appKey = localConfig.unity.app_key.ifEmpty { null } ?: gameId
            // Both fields empty leaves appKey empty, so early init is skipped.
            if (appKey.isNotEmpty()) {
                android.util.Log.d("!!!ADS!!!", "⚡ PHASE 1 (cached): Initializing Ad SDK immediately — AppKey=$appKey gameId=$gameId")
                UnityAdsInitializer.initialize(this, appKey, gameId)
            } else {
                android.util.Log.w("!!!ADS!!!", "⚡ PHASE 1 (cached): Cache found but game_id is empty — skipping early init")
            }
        } else {
            android.util.Log.w("!!!ADS!!!", "⚡ PHASE 1 (cached): No local cache yet (first run) — will init after network fetch")
        }

        // PHASE 2a: Always refresh CineMatecaConstants from the network.
        // The Ad SDK is not touched here.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("!!!ADS!!!", "🌐 PHASE 2a: Refreshing CineMatecaConstants from API...")
                CineMatecaConstants.initialize(this@CineMatecaApp)
                android.util.Log.d("!!!ADS!!!", "✅ PHASE 2a: CineMatecaConstants refreshed")
            } catch (e: Exception) {
                android.util.Log.e("!!!ADS!!!", "❌ Error refreshing constants: ${e.message}", e)
            }
        }

        // PHASE 2b: Fetch fresh ads config in background.
        // Re-init Unity SDK only if App Key or Game ID changed compared to what we
        // already used in Phase 1.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("!!!ADS!!!", "🌐 PHASE 2b: Fetching ads config from API...")
                // forceRefresh bypasses the cache, so Phase 1 and Phase 2b can see different
                // configs.
                val config = adsConfigManager.fetchAdsConfig(forceRefresh = true)
                val gameId = config?.unity?.game_id ?: ""
                val appKey = config?.unity?.app_key?.ifEmpty { null } ?: gameId
                if (appKey.isNotEmpty()) {
                    // Key used in Phase 1, taken from the config cached before the fetch.
                    val prevAppKey = localConfig?.unity?.app_key?.ifEmpty { null }
                                   ?: localConfig?.unity?.game_id
                    // With no cached config, prevAppKey is null and never equals a non-empty key,
                    // so on the first run the SDK is always initialized here. Only the resolved
                    // key is compared.
                    if (prevAppKey == appKey) {
                        android.util.Log.d("!!!ADS!!!", "✅ PHASE 2b: Keys unchanged ($appKey) — SDK already initialized")
                        return@launch
                    }
                    android.util.Log.d("!!!ADS!!!", "🔄 PHASE 2b: Initializing Ad SDK — AppKey=$appKey gameId=$gameId")
                    UnityAdsInitializer.initialize(this@CineMatecaApp, appKey, gameId)
                } else {
                    android.util.Log.w("!!!ADS!!!", "⚠️ PHASE 2b: No App Key or Game ID in server response")
                }
            } catch (e: Exception) {
                android.util.Log.e("!!!ADS!!!", "❌ Error fetching ads config: ${e.message}", e)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Clear cache immediately once memory starts running low, not on a plain move to the
        // background
        if (level in TRIM_MEMORY_RUNNING_LOW until TRIM_MEMORY_UI_HIDDEN || level >= TRIM_MEMORY_MODERATE) {
            CacheUtils.clearAppCache(this)
        }
    }
}
