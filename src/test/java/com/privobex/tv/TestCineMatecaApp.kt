/*
 * Replaces the application class for tests so that each start talks to local servers. onCreate
 * first waits for the previous instance to finish its start and closes that instance's admin
 * server. It then starts a new admin server, points UserPreferences at it and at the shared TMDb
 * and Drive servers, runs the beforeStart hook, and only then the real start. Tests call
 * awaitStart to know the start has fetched and stored its settings.
 */
package com.privobex.tv

import android.os.Looper
import com.privobex.tv.utils.UserPreferences
import org.robolectric.Shadows.shadowOf
import stubs.AdminApiServer
import stubs.DriveServer
import stubs.TmdbServer

/**
 * The application under Robolectric (robolectric.properties names it): before the app's own start
 * it starts a fresh admin API replacement on 127.0.0.1 and points the app's settings at it and at
 * the TMDb and Google Drive replacements, as the host's part. A test class may prepare the server or the stored data first with [beforeStart].
 */
class TestCineMatecaApp : CineMatecaApp() {

    /**
     * Set in onCreate and replaced for every new app instance, so a test reads the server of the
     * app it runs in.
     */
    lateinit var server: AdminApiServer
        private set

    override fun onCreate() {
        // The start of the previous test's app ends first, so that it writes nothing into this one.
        current?.let {
            it.awaitStart()
            it.server.close()
        }
        current = this
        server = AdminApiServer().start()
        UserPreferences.setup(this)
        // The URLs are set after setup and before super.onCreate, because the start reads them to
        // make its first requests.
        UserPreferences.adminApiUrl = server.url
        UserPreferences.tmdbApiUrl = tmdbServer.url
        UserPreferences.driveApiUrl = driveServer.url
        beforeStart(this)
        super.onCreate()
    }

    /** Waits until both network phases of the start have asked for the settings and stored them. */
    fun awaitStart() {
        val end = System.currentTimeMillis() + 10_000
        // Counts settings requests on this instance's own server, which is new for every app, so a
        // count of two means both phases asked. After 10 seconds it gives up without failing.
        while (server.requests.count { it.startsWith("GET /public/api/settings/") } < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        // Then about 300 ms of short sleeps, idling the main looper only when called on it, lets
        // the stored results be applied.
        repeat(30) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * The last instance created, so the next onCreate can wait for its start and close its
         * server.
         */
        var current: TestCineMatecaApp? = null
            private set

        /** The TMDb replacement, one for the whole run (it keeps no state). */
        val tmdbServer: TmdbServer by lazy { TmdbServer().start() }

        /** The Google Drive replacement, one for the whole run (each signed-in account has its own files). */
        val driveServer: DriveServer by lazy { DriveServer().start() }

        /** Runs before each start of the app; set it in @BeforeClass and reset it in @AfterClass. */
        var beforeStart: (TestCineMatecaApp) -> Unit = {}
    }
}
