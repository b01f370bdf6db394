/*
 * Collects and checks the three fields, then registers through AuthManager in the activity's
 * lifecycle scope, with the button locked and a spinner shown meanwhile. Success restarts the
 * launcher activity in a fresh task; an error shows its message and unlocks the form.
 */
package com.privobex.tv.ui.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.privobex.tv.R
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.auth.ResultWrapper
import com.privobex.tv.utils.ThemeManager
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.launch

/**
 * Creates an account with name, email and password. On success the session is stored and the app
 * starts again from its launcher screen, which sends the signed-in user home.
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var authManager: AuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Preferences are set up first because the theme choice is read from them, and the theme
        // must be set before super.onCreate and before the layout is inflated.
        UserPreferences.setup(this)
        setTheme(ThemeManager.mobileThemeRes(UserPreferences.getSelectedTheme()))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        authManager = AuthManager(this)

        val nameInput = findViewById<EditText>(R.id.name_input)
        val emailInput = findViewById<EditText>(R.id.email_input)
        val passwordInput = findViewById<EditText>(R.id.password_input)
        val registerButton = findViewById<Button>(R.id.register_button)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        registerButton.setOnClickListener {
            val name = nameInput.text.toString().trim()
            val email = emailInput.text.toString().trim()
            // The password is trimmed too, so leading or trailing spaces never reach the
            // registration call.
            val password = passwordInput.text.toString().trim()
            // Any empty or whitespace-only field stops here with a notice and sends no request.
            if (name.isBlank() || email.isBlank() || password.isBlank()) {
                Toast.makeText(this, "Por favor completa todos los campos", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Stays disabled until an error comes back, so repeated taps cannot send a second
            // registration.
            registerButton.isEnabled = false
            progressBar.visibility = View.VISIBLE
            lifecycleScope.launch {
                when (val result = authManager.register(name, email, password)) {
                    is ResultWrapper.Success -> {
                        Toast.makeText(this@RegisterActivity, "¡Bienvenido!", Toast.LENGTH_SHORT).show()
                        packageManager.getLaunchIntentForPackage(packageName)?.let {
                            // Clearing the task drops this screen and every other back-stack
                            // entry, so back does not return to registration.
                            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        }
                        finish()
                    }
                    is ResultWrapper.Error -> {
                        Toast.makeText(this@RegisterActivity, "Error: ${result.message}", Toast.LENGTH_SHORT).show()
                        registerButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                    else -> {}
                }
            }
        }
    }
}
