package com.privobex.tv

import android.content.Context
import android.os.Looper
import com.privobex.tv.utils.UserPreferences
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import stubs.AdminApiServer

/**
 * The application under Robolectric (robolectric.properties names it): before the app's own start
 * it starts a fresh admin API replacement on 127.0.0.1 and points the app's settings at it, as the
 * host's part. A test class may prepare the server or the stored data first with [beforeStart].
 */
class TestCineMatecaApp : CineMatecaApp() {

    lateinit var server: AdminApiServer
        private set

    /** Settings fetches that the start has finished (each ends by storing the ads config). */
    private val fetched = AtomicInteger()

    override fun onCreate() {
        current?.server?.close()
        current = this
        server = AdminApiServer().start()
        UserPreferences.setup(this)
        UserPreferences.adminApiUrl = server.url
        getSharedPreferences("ads_config", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        beforeStart(this)
        super.onCreate()
    }

    private val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "ads_config_last_fetch") fetched.incrementAndGet()
    }

    /** Waits until both start phases have fetched and stored the server's settings. */
    fun awaitStart() {
        val end = System.currentTimeMillis() + 10_000
        while (fetched.get() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(fetched.get() >= 2) { "the app start did not fetch its settings" }
    }

    companion object {
        var current: TestCineMatecaApp? = null
            private set

        /** Runs before each start of the app; set it in @BeforeClass and reset it in @AfterClass. */
        var beforeStart: (TestCineMatecaApp) -> Unit = {}
    }
}
