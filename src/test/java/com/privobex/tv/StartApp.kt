/*
 * Starts the app as a device would and saves a picture of the first screen. The test waits for
 * TestCineMatecaApp's start and can make the device a TV. It then opens the activity named by the
 * package manager's launch intent. The system properties start.login and start.provider are
 * carried out through the same views a user touches, and each newly started activity is followed
 * with open. settle gives background work time by idling the main looper, and the NATIVE graphics
 * mode is what lets the final draw of the decor view produce real pixels for the PNG.
 */
package com.privobex.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (run alone with -Dtest=StartApp): the application starts with its
 * settings pointed at the replacement servers (TestCineMatecaApp), the launcher activity opens from
 * the package manager's launch intent as Android would open it, and a PNG of the window is saved
 * under target/. With -Dstart.login=EMAIL:PASSWORD it signs in through the form first and follows
 * the screen that opens; with -Dstart.provider=NAME it then picks that provider. With
 * -Dstart.leanback=true the device is a TV (the leanback feature, a landscape TV screen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Idles the main looper every 20 ms, so results posted from background threads get run, until
     * the condition holds or 10 seconds pass. With the default condition it never returns early
     * and always spends the full 10 seconds.
     */
    private fun settle(until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!until() && System.currentTimeMillis() < end)
    }

    /**
     * Builds and sets up whichever activity class the intent's component names, passing the intent
     * along so the activity sees its extras. The !! throws if the intent has no component.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as TestCineMatecaApp
        app.awaitStart()
        // The feature and the television qualifiers are set before the launcher activity is built,
        // so its checks and resources see a 960×540 dp landscape TV.
        if (System.getProperty("start.leanback") == "true") {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
        }
        var activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        System.getProperty("start.login")?.let { login ->
            activity.findViewById<EditText>(R.id.email_input).setText(login.substringBefore(':'))
            activity.findViewById<EditText>(R.id.password_input).setText(login.substringAfter(':'))
            activity.findViewById<android.view.View>(R.id.login_button).performClick()
            // The login screen is kept in its own val because activity is reassigned below. Once
            // it is finishing, the sign-in result has arrived and the next screen's intent has
            // been recorded.
            val login = activity
            settle { login.isFinishing }
            activity = open(shadowOf(login).nextStartedActivity)
        }
        System.getProperty("start.provider")?.let { name ->
            val list = activity.findViewById<ListView>(R.id.lv_providers)
            // Finds the list position whose adapter item equals the name; first throws if no
            // provider has that name, which ends the run there.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        }
        // The full ten seconds of idling let the chosen screen load its data before it is drawn.
        settle()
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. The relative path resolves against the
        // working directory, and PNG ignores the quality argument because it is lossless.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen (${activity.javaClass.simpleName}) saved to $file")
    }
}
