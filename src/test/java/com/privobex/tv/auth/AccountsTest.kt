/*
 * Runs the account flows against the test application's in-process server: login and logout,
 * refused logins, the device limit, registration and password reset, then the login, register and
 * main screens under Robolectric. The fields share one application, so a session opened through
 * `auth` is what `users` reports afterwards. `server.data` holds the server's JSON state and
 * `server.requests` records the calls it received. `UserPreferences` is global state that some
 * tests set before acting, and every test waits for the application to finish starting before it
 * runs.
 */
package com.privobex.tv.auth

import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.privobex.tv.R
import com.privobex.tv.devices.DeviceManager
import com.privobex.tv.devices.DeviceResult
import com.privobex.tv.fragments.LoginFragment
import com.privobex.tv.ui.auth.RegisterActivity
import com.privobex.tv.user.UserSystemManager
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.privobex.tv.TestCineMatecaApp

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * The cast fails at once if the runner was given another application class; `server` is that
     * application's backend, reached over the network by the code under test.
     */
    private val app = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    private val server = app.server
    /**
     * Both managers wrap the same application, so logging in through `auth` changes what `users`
     * sees.
     */
    private val auth = AuthManager(app)
    private val users = UserSystemManager(app)

    /**
     * Runs before every test so the server and the application are ready before any request.
     */
    @Before
    fun started() = app.awaitStart()

    /**
     * Reads a user straight from the server's stored JSON; `first` throws `NoSuchElementException`
     * when no user has that email, which fails the test.
     */
    private fun userJson(email: String) = server.data.getAsJsonArray("users").map { it.asJsonObject }.first { it["email"].asString == email }

    @Test
    fun loginStoresTheSessionAndLogoutEndsIt() = runBlocking {
        assertEquals(ResultWrapper.Success("Login successful"), auth.login("ana@cinemateca.test", "secreto1"))
        assertTrue(users.isAuthenticated())
        assertEquals("Ana Pérez", users.getCurrentUser()?.name)
        assertEquals("premium", users.getCurrentUser()?.subscription)
        assertFalse(auth.isTokenExpired())
        // Guest mode is switched on before logout so that the assertion after it proves logout
        // clears the flag.
        UserPreferences.guestMode = true
        auth.logout()
        assertFalse(users.isAuthenticated())
        assertFalse(UserPreferences.isGuestMode)
        // `server.requests` holds "METHOD path" strings, so this checks that logout reached the
        // server and not only the local session.
        assertTrue("POST /public/api/user/logout" in server.requests)
    }

    @Test
    fun wrongPasswordAndSuspendedAccountAreRefused() = runBlocking {
        // A wrong password yields a generic message carrying the HTTP code 401, while the
        // suspended account gets the server's own message unchanged.
        assertEquals(ResultWrapper.Error("Login failed (Code: 401)"), auth.login("ana@cinemateca.test", "nope"))
        assertEquals(ResultWrapper.Error("Su cuenta ha sido suspendida."), auth.login("luis@cinemateca.test", "secreto2"))
        assertFalse(users.isAuthenticated())
    }

    @Test
    fun deviceManagementRegistersTheDeviceUntilTheLimit() = runBlocking {
        // Device management is enabled and the server's active settings allow one device, so the
        // first login registers this device and fills the limit.
        UserPreferences.deviceManagement = true
        server.activeSettings().addProperty("max_devices", 1)
        assertTrue(auth.login("ana@cinemateca.test", "secreto1") is ResultWrapper.Success)
        // The cast throws `ClassCastException` if `getDevices` returns anything but
        // `DeviceResult.Success`, failing the test there.
        val devices = (DeviceManager(auth).getDevices() as DeviceResult.Success).data
        assertEquals(1, devices.size)
        // the server cannot know this device's id, so a second login registers again and hits the limit
        val second = auth.login("ana@cinemateca.test", "secreto1")
        assertEquals(ResultWrapper.Error("Has alcanzado el límite de 1 dispositivos"), second)
        // A login refused for the device limit must not leave a session behind.
        assertFalse(users.isAuthenticated())
    }

    @Test
    fun registerCreatesAnAccountOnce() = runBlocking {
        // A successful registration also signs the new user in, which the current user's email
        // confirms.
        assertTrue(auth.register("Eva", "eva@cinemateca.test", "clave123") is ResultWrapper.Success)
        assertEquals("eva@cinemateca.test", users.getCurrentUser()?.email)
        auth.logout()
        // Registering the same email again is refused, yet logging in with it succeeds, so the
        // first account was kept intact.
        assertTrue(auth.register("Eva", "eva@cinemateca.test", "clave123") is ResultWrapper.Error)
        assertTrue(auth.login("eva@cinemateca.test", "clave123") is ResultWrapper.Success)
    }

    @Test
    fun passwordResetWithTheMailedToken() = runBlocking {
        assertTrue(auth.forgetPassword("ana@cinemateca.test") is ResultWrapper.Success)
        // An unknown address gets the server's message with its 422 code appended.
        assertEquals(ResultWrapper.Error("No existe una cuenta con ese correo (Code: 422)"), auth.forgetPassword("nadie@cinemateca.test"))
        assertEquals(ResultWrapper.Error("Token no válido"), auth.resetPassword("ana@cinemateca.test", "bad", "nueva123"))
        // The token the server would have mailed is read from its stored user record, since no
        // mail is sent.
        val token = userJson("ana@cinemateca.test")["reset_token"].asString
        assertTrue(auth.resetPassword("ana@cinemateca.test", token, "nueva123") is ResultWrapper.Success)
        assertTrue(auth.login("ana@cinemateca.test", "nueva123") is ResultWrapper.Success)
    }

    /**
     * Polls for up to 10 seconds, draining the main looper and sleeping 20 ms each round so
     * background work can post its results; it does not assert, so callers check the condition
     * again afterwards.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun loginFragmentHidesGuestWhenLoginIsMandatoryAndSignsIn() {
        // With login mandatory, the guest button (`button2`) must be gone.
        UserPreferences.authMandatory = true
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, LoginFragment()).commitNow()
        assertEquals(View.GONE, activity.findViewById<Button>(android.R.id.button2).visibility)
        // Masking with `TYPE_MASK_CLASS` keeps only the class bits, so variation flags on the
        // email field do not affect the comparison.
        val emailClass = activity.findViewById<EditText>(android.R.id.text1).inputType and InputType.TYPE_MASK_CLASS
        assertEquals(InputType.TYPE_CLASS_TEXT, emailClass)
        activity.findViewById<EditText>(android.R.id.text1).setText("ana@cinemateca.test")
        activity.findViewById<EditText>(android.R.id.text2).setText("secreto1")
        activity.findViewById<Button>(android.R.id.button1).performClick()
        // Waits for both the session and the activity closing itself, since login finishes
        // asynchronously after the click.
        idleUntil { users.isAuthenticated() && activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registerScreenCreatesTheAccountAndRestartsTheApp() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.name_input).setText("Eva")
        activity.findViewById<EditText>(R.id.email_input).setText("eva@cinemateca.test")
        activity.findViewById<EditText>(R.id.password_input).setText("clave123")
        activity.findViewById<Button>(R.id.register_button).performClick()
        // After a successful registration the activity finishes and the next started activity must
        // be the login screen.
        idleUntil { activity.isFinishing }
        assertTrue(users.isAuthenticated())
        val next = shadowOf(activity).nextStartedActivity
        assertNotNull(next)
        assertEquals("com.privobex.tv.ui.auth.LoginActivity", next.component?.className)
    }

    @Test
    fun guestEntryAndStoredSessionGoHome() {
        val login = Robolectric.buildActivity(com.privobex.tv.ui.auth.LoginActivity::class.java).setup().get()
        // Skipping login starts the next screen with `EXTRA_GUEST_MODE` set and stores guest mode.
        login.findViewById<Button>(R.id.skip_button).performClick()
        val home = shadowOf(login).nextStartedActivity
        assertTrue(home.getBooleanExtra("EXTRA_GUEST_MODE", false))
        assertTrue(UserPreferences.isGuestMode)
        // a stored session skips the form
        runBlocking { auth.login("ana@cinemateca.test", "secreto1") }
        val again = Robolectric.buildActivity(com.privobex.tv.ui.auth.LoginActivity::class.java).setup().get()
        // With a stored session a fresh login screen finishes during setup, and the screen it
        // starts carries no guest extra.
        assertTrue(again.isFinishing)
        assertFalse(shadowOf(again).nextStartedActivity.hasExtra("EXTRA_GUEST_MODE"))
    }

    @Test
    fun mainScreenAsksForLoginWhenItIsMandatory() {
        // Login made mandatory before the main screen starts is expected to make it add a
        // `LoginFragment`.
        UserPreferences.authMandatory = true
        val main = Robolectric.buildActivity(com.privobex.tv.activities.main.MainMobileActivity::class.java).setup().get()
        assertTrue(main.supportFragmentManager.fragments.any { it is LoginFragment })
    }
}
