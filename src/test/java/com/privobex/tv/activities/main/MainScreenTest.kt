/*
 * Drives MainMobileActivity against the local admin server and the Firebase database the app
 * connects to. It covers the login hand-off, the update offer and install, presence and review
 * mode, the root and TV checks, the banner and bottom-bar navigation. Every test first waits for
 * the app's start, and launch builds the activity through its full setup. Because work finishes on
 * background threads, tests poll with idleUntil rather than idling once. Tests that change shared
 * state, such as review mode or the database connection, put it back before they end.
 */
package com.privobex.tv.activities.main

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.ui.UpdateAppMobileDialog
import com.privobex.tv.ui.auth.LoginActivity
import com.privobex.tv.updates.UpdateManager
import com.privobex.tv.updates.UpdateResult
import com.privobex.tv.user.UserSystemManager
import com.privobex.tv.utils.UserPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication() as TestCineMatecaApp

    @Before
    fun started() = app.awaitStart()

    /**
     * Runs the main looper with 20 ms sleeps between checks, for at most 10 seconds. It does not
     * fail on timeout, so the assertion that follows reports the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun launch(intent: Intent = Intent(app, MainMobileActivity::class.java)) =
        Robolectric.buildActivity(MainMobileActivity::class.java, intent).setup().get()

    /**
     * The nav controller of the activity's host fragment, whose current destination tells which
     * tab or screen is showing.
     */
    private fun MainMobileActivity.nav() =
        (supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment).navController

    @Test
    fun loginOpensTheMainScreenOnTheProvidersList() {
        // A sign-in with an account the server knows finishes LoginActivity, and the intent it
        // started is then launched for real to see where the main screen lands.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_input).setText("ana@cinemateca.test")
        login.findViewById<EditText>(R.id.password_input).setText("secreto1")
        login.findViewById<Button>(R.id.login_button).performClick()
        idleUntil { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainMobileActivity::class.java.name, next.component?.className)
        val main = launch(next)
        // With no provider chosen the graph opens on the providers list, whose first entry is
        // PrivoBex.
        assertEquals(R.id.providers, main.nav().currentDestination?.id)
        assertEquals("PrivoBex", main.findViewById<ListView>(R.id.lv_providers).adapter.getItem(0))
    }

    @Test
    fun anUpdateIsOfferedAndADownloadThatIsNotThisAppIsRefused() {
        // The settings change before launch, so the start-up update check sees 1.8.0 with a
        // download URL on the local server. The file downloaded there is not this app's package,
        // so installing is refused with a toast, and the request list proves the download took
        // place.
        app.server.activeSettings().apply {
            addProperty("latestVersion", "1.8.0")
            addProperty("releaseNotes", "Mejoras de estabilidad")
            addProperty("url", app.server.url + "downloads/cinemateca-1.8.0.apk")
        }
        launch()
        idleUntil { ShadowDialog.getLatestDialog() is UpdateAppMobileDialog }
        val dialog = ShadowDialog.getLatestDialog() as UpdateAppMobileDialog
        assertEquals("1.8.0", dialog.findViewById<TextView>(R.id.tv_update_new_version).text)
        dialog.findViewById<Button>(R.id.btn_update).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Downloaded APK does not match the installed app package or signature", ShadowToast.getTextOfLatestToast())
        assertTrue("GET /public/downloads/cinemateca-1.8.0.apk" in app.server.requests)
    }

    @Test
    fun aDownloadedUpdateIsHandedToTheInstallerThroughTheFileProvider() {
        // The package and signer check needs getPackageArchiveInfo, which reads no APK under Robolectric: the
        // install step is driven as SuccessDownloadingUpdate drives it.
        val main = launch()
        val apk = java.io.File(app.cacheDir, "update_1_8_0.apk").apply { writeText("apk") }
        androidx.lifecycle.ViewModelProvider(main)[MainViewModel::class.java].installUpdate(main, apk)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The cache file is exposed through the app's provider authority under the updates path,
        // so the installer gets a content URI rather than a file path.
        assertEquals("content://com.privobex.tv.provider/updates/update_1_8_0.apk", install.data.toString())
    }

    @Test
    fun presenceIsWrittenAndReviewModeHidesTabs() {
        val main = launch()
        // Presence lives under presencia/ followed by the device id. The listener copies each
        // snapshot into presence, which becomes null once the node is removed.
        val id = UserSystemManager(app).getDeviceId()!!
        var presence: Any? = null
        FirebaseDatabase.getInstance().getReference("presencia/$id").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { presence = snapshot.getValue() }
            override fun onCancelled(error: DatabaseError) {}
        })
        idleUntil { presence != null }
        assertEquals("online", (presence as Map<*, *>)["status"])

        // Turning review mode on in the database must reach UserPreferences and then the bottom
        // bar, where only home stays visible. The extra idle lets the menu update after the flag
        // changes.
        FirebaseDatabase.getInstance().getReference("config/review_mode").setValue(true)
        idleUntil { UserPreferences.reviewMode }
        shadowOf(Looper.getMainLooper()).idle()
        val menu = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bnv_main).menu
        assertFalse(menu.findItem(R.id.search).isVisible || menu.findItem(R.id.movies).isVisible || menu.findItem(R.id.tv_shows).isVisible)
        assertTrue(menu.findItem(R.id.home).isVisible)
        // Review mode is switched off again so that later tests do not start in it.
        FirebaseDatabase.getInstance().getReference("config/review_mode").setValue(false)

        // the connection ends: the database drops the presence, as onDisconnect asked
        FirebaseDatabase.getInstance().goOffline()
        idleUntil { presence == null }
        assertNull(presence)
        // Reconnects so that later tests can use the database.
        FirebaseDatabase.getInstance().goOnline()
    }

    @Test
    fun aRootedDeviceIsTurnedAwayWhenTheServerAsksForIt() {
        // Root detection is on in the server's default settings. test-keys in Build.TAGS makes the
        // device look rooted, so the activity finishes during setup and shows the toast.
        assertTrue(UserPreferences.rootDetection)
        ShadowBuild.setTags("test-keys")
        val main = launch()
        assertTrue(main.isFinishing)
        assertEquals("Dispositivo rooteado detectado. No puedes usar la app en un dispositivo con root.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theBannerArrivesAfterFiveSeconds() {
        val main = launch()
        val container = main.findViewById<android.view.ViewGroup>(R.id.banner_container)
        assertEquals(0, container.childCount)
        // Advances the main looper's clock by five seconds so the delayed banner request runs; the
        // wait that follows covers the load itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { container.childCount > 0 }
        val banner = container.getChildAt(0) as IronSourceBannerLayout
        assertEquals("Anuncio", (banner.getChildAt(0) as TextView).text)
    }

    @Test
    fun leanbackDevicesAreHandedToTheTvScreen() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val main = launch()
        assertTrue(main.isFinishing)
        // nextStartedActivity removes each intent it returns, and generateSequence stops at the
        // first null, so this collects every activity the screen started, in order.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(MainTvActivity::class.java.name in started)
    }

    @Test
    fun aClosedMainScreenStopsFollowingReviewMode() {
        // The activity is run through to destroy before review mode changes. If its listener were
        // still registered, the idle would run it against the destroyed views and throw, failing
        // the test. The finally resets the flag even then.
        Robolectric.buildActivity(MainMobileActivity::class.java).setup().pause().stop().destroy()
        val reviewMode = FirebaseDatabase.getInstance().getReference("config/review_mode")
        // a listener left behind would read the closed screen's views and throw
        reviewMode.setValue(true)
        try {
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            reviewMode.setValue(false)
        }
    }

    @Test
    fun updateManagerAnswersFromTheVersionRoute() = runBlocking {
        val result = UpdateManager(app).checkForUpdates("1.7.97") as UpdateResult.Success
        assertTrue(result.updateAvailable)
        assertEquals("1.8.0", result.latestVersion)
        assertFalse(UserPreferences.reviewMode)
        assertFalse((UpdateManager(app).checkForUpdates("1.8.0") as UpdateResult.Success).updateAvailable)
    }

    @Test
    fun aChosenProviderOpensHomeAndBackReturnsThereFromAnotherTab() {
        // A stored provider makes the graph open on home. Tapping movies twice stays there, the
        // first back returns to home with the bar's selection following, and a back on home
        // finishes the activity.
        UserPreferences.currentProvider = com.privobex.tv.providers.Provider.providers.first()
        val main = launch()
        val nav = main.nav()
        assertEquals(R.id.home, nav.currentDestination?.id)
        val bar = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bnv_main)
        bar.findViewById<View>(R.id.movies).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.movies, nav.currentDestination?.id)
        // reselecting the tab opens it again at its root
        bar.findViewById<View>(R.id.movies).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.movies, nav.currentDestination?.id)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.home, nav.currentDestination?.id)
        assertEquals(R.id.home, bar.selectedItemId)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
