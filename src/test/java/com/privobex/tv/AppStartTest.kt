/*
 * Checks the application's start against the local admin API server: which routes it calls, how
 * settings and params land in CineMatecaConstants and UserPreferences, and how the ad SDK start
 * depends on a cached ads config. Each class gets a freshly started app. The two lower classes set
 * TestCineMatecaApp.beforeStart in @BeforeClass to change the server data or the stored
 * preferences before that start, and clear it in @AfterClass. Tests call awaitStart first because
 * the start's requests run in the background, and they read the ads progress from the log lines
 * that ShadowLog captures.
 */
package com.privobex.tv

import android.content.ComponentCallbacks2
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.privobex.tv.ads.AdsConfigManager
import com.privobex.tv.ads.AdsRemoteConfig
import com.privobex.tv.ads.UnityAdsConfig
import com.privobex.tv.ui.auth.LoginActivity
import com.privobex.tv.ui.auth.RegisterActivity
import com.privobex.tv.utils.CineMatecaConstants
import com.privobex.tv.utils.UserPreferences
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric's current application, cast to the test application class; it is a getter, so every
 * test reads the instance created for it.
 */
private val app get() = RuntimeEnvironment.getApplication() as TestCineMatecaApp

/**
 * Joins every message logged under the ads tag into one string, so a test can look for a phase
 * line with contains wherever it appears and whatever lines lie between.
 */
private fun adsLog() = ShadowLog.getLogsForTag("!!!ADS!!!").joinToString("\n") { it.msg }

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startFetchesSettingsAndParamsIntoConstantsAndFlags() {
        app.awaitStart()
        // Both start phases ask for the settings, so the request list holds repeats. distinct
        // keeps first appearances in order, which checks that settings come before params and that
        // no other route is called.
        assertEquals(listOf("GET /public/api/settings/YOUR_ADMIN_SETTINGS_CODE", "GET /public/api/params"),
            app.server.requests.distinct())
        // The Unity key, placement, frequency and play flag all come from the server's response
        // and are copied into the constants during the start.
        assertEquals("1a2b3c4d", CineMatecaConstants.UNITY_APP_KEY)
        assertEquals("Home_Interstitial", CineMatecaConstants.UNITY_INTERSTITIAL_PLACEMENT)
        assertEquals(2, CineMatecaConstants.UNITY_SHOW_FREQUENCY)
        assertTrue(CineMatecaConstants.SHOW_INTERSTITIAL_BEFORE_PLAY)
        assertFalse(UserPreferences.authMandatory)
        assertTrue(UserPreferences.rootDetection && UserPreferences.deviceManagement && !UserPreferences.vpnBlock)
        assertEquals(2, UserPreferences.maxDevices)
        assertEquals("YOUR_ADMIN_SETTINGS_CODE", UserPreferences.getAdminSettingsCode())
        // first run: nothing cached, so the SDK starts after the fetch
        assertTrue(adsLog().contains("No local cache yet"))
        assertTrue(adsLog().contains("PHASE 2b: Initializing Ad SDK — AppKey=1a2b3c4d gameId=5000001"))
    }

    @Test
    fun lowMemoryClearsTheCache() {
        // A file in the cache directory shows whether a trim level cleared the cache.
        val file = File(app.cacheDir, "poster.jpg").apply { writeText("x") }
        @Suppress("DEPRECATION")
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertTrue(file.exists())
        @Suppress("DEPRECATION")
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertFalse(file.exists())
    }

    @Test
    fun loginScreenShowsItsFormWithGuestEntry() {
        app.awaitStart()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.skip_button).visibility)
        activity.findViewById<View>(R.id.forgot_password_button).performClick()
        // The forgot-password dialog holds its field as the first child of its custom-view frame.
        // Masking with TYPE_MASK_CLASS keeps only the input class, so variation flags on the field
        // do not affect the check.
        val email = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.custom).getChildAt(0) as EditText
        assertEquals(InputType.TYPE_CLASS_TEXT, email.inputType and InputType.TYPE_MASK_CLASS)
        activity.findViewById<View>(R.id.register_button).performClick()
        // The shadow records the intent the register button starts instead of opening
        // RegisterActivity.
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}

/** The server makes login mandatory, and the ads config of an earlier run is stored with the same keys. */
@RunWith(RobolectricTestRunner::class)
class MandatoryLoginStartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun prepare() {
            // onCreate runs this hook after pointing the app at the server and before
            // super.onCreate, so both edits are in place when the start reads them. params gain
            // auth=true, and the ads preferences get a serialised config with the same game id and
            // app key the server sends. commit writes synchronously, so the stored config exists
            // before the start looks for it.
            TestCineMatecaApp.beforeStart = { started ->
                started.server.data.getAsJsonObject("params").addProperty("auth", true)
                val cached = AdsRemoteConfig(unity = UnityAdsConfig(game_id = "5000001", app_key = "1a2b3c4d"))
                started.getSharedPreferences("ads_config", Context.MODE_PRIVATE).edit()
                    .putString("ads_config_json", Json.encodeToString(AdsRemoteConfig.serializer(), cached)).commit()
            }
        }

        @AfterClass @JvmStatic
        fun reset() {
            // Restores the empty hook so that test classes run later in the same process start
            // without these changes.
            TestCineMatecaApp.beforeStart = {}
        }
    }

    @Test
    fun cachedKeysStartTheSdkAtOnceAndTheGuestButtonIsHidden() {
        app.awaitStart()
        // With a cache the SDK starts in phase 1 before any fetch, and phase 2b then finds
        // identical keys and reports them unchanged.
        assertTrue(adsLog().contains("PHASE 1 (cached): Initializing Ad SDK immediately — AppKey=1a2b3c4d"))
        assertTrue(adsLog().contains("PHASE 2b: Keys unchanged (1a2b3c4d)"))
        assertTrue(UserPreferences.getAuthMandatory())
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Mandatory login hides the guest entry, which is VISIBLE when login is optional.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.skip_button).visibility)
    }
}

/** The server sends no ad keys: the SDK is left alone and the constants keep their placements. */
@RunWith(RobolectricTestRunner::class)
class EmptyAdKeysStartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun prepare() {
            TestCineMatecaApp.beforeStart = { started ->
                started.server.activeSettings().apply {
                    addProperty("unity_game_id", "")
                    remove("ironsource_app_key")
                }
            }
        }

        @AfterClass @JvmStatic
        fun reset() {
            TestCineMatecaApp.beforeStart = {}
        }
    }

    @Test
    fun noKeyMeansNoSdkStart() {
        app.awaitStart()
        assertTrue(adsLog().contains("PHASE 2b: No App Key or Game ID in server response"))
        // No phase logs an SDK start, whether from a cache or from the fetch.
        assertFalse(adsLog().contains("Initializing Ad SDK"))
        assertEquals("", CineMatecaConstants.UNITY_APP_KEY)
        // The config from the response is still written to the cache, empty game id included.
        assertEquals(AdsConfigManager(app).getCachedConfig()?.unity?.game_id, "")
    }
}
