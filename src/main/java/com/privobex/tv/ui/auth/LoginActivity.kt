/*
 * Login screen that resumes an existing session, signs the user in through AuthManager, lets them
 * continue as a guest, or walks them through a two-step password reset. onCreate fixes the order:
 * preferences and theme, then the layout, then managers and the AdminApiClient, then view wiring,
 * and only then the session check, since that check may leave the screen at once. Every path to
 * the home screen goes through navigateToHome, which records guest mode and closes this activity.
 * Network calls run in lifecycleScope coroutines and report back through Toasts and dialogs, with
 * the ResultWrapper subtype choosing the branch.
 */
package com.privobex.tv.ui.auth

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.privobex.tv.R
import com.privobex.tv.activities.main.MainMobileActivity
import com.privobex.tv.activities.main.MainTvActivity
import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.auth.ResultWrapper
import com.privobex.tv.user.UserSystemManager
import com.privobex.tv.utils.ThemeManager
import com.privobex.tv.utils.UserPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    
    /**
     * Created in initializeManagers and used for login, the reset-mail request and the token-based
     * password change.
     */
    private lateinit var authManager: AuthManager
    /**
     * Only consulted for isAuthenticated when the screen opens.
     */
    private lateinit var userSystemManager: UserSystemManager
    
    // UI Components
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var skipButton: Button
    /**
     * A TextView used as a clickable link that opens the reset dialog.
     */
    private lateinit var forgotPasswordButton: TextView
    /**
     * Shown and hidden only through showLoading.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // CRÍTICO: Initialize UserPreferences and apply theme BEFORE super.onCreate()
        UserPreferences.setup(this)
        // The theme resource is derived from the stored selection, which is why setup(this) has to
        // run on the line above.
        val theme = ThemeManager.mobileThemeRes(UserPreferences.getSelectedTheme())
        setTheme(theme)
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        // Managers must exist before the session check, because checkExistingSession reads
        // userSystemManager.
        initializeManagers()
        setupUI()
        // Runs last so that, if it navigates away and finishes, every view field is already
        // assigned and every listener is set.
        checkExistingSession()
    }
    
    private fun initializeManagers() {
        authManager = AuthManager(this)
        userSystemManager = UserSystemManager(this)
        
        // Initialize AdminApiClient with the backend base URL
        AdminApiClient.initialize(this, "https://api.streaming.example/public/")
    }
    
    /**
     * Binds views from activity_login, so all seven ids must exist in that layout.
     */
    private fun setupUI() {
        emailEditText = findViewById(R.id.email_input)
        passwordEditText = findViewById(R.id.password_input)
        loginButton = findViewById(R.id.login_button)
        registerButton = findViewById(R.id.register_button)
        skipButton = findViewById(R.id.skip_button)
        forgotPasswordButton = findViewById(R.id.forgot_password_button)
        progressBar = findViewById(R.id.progress_bar)
        
        // Hide skip button if authentication is mandatory
        skipButton.visibility = if (UserPreferences.getAuthMandatory()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        
        loginButton.setOnClickListener { performLogin() }
        // Register opens RegisterActivity without finishing, so Back from there returns to this
        // form.
        registerButton.setOnClickListener { 
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        forgotPasswordButton.setOnClickListener { showForgotPasswordDialog() }
        // Skip goes through navigateToHome as a guest, so it also stores guest mode and closes
        // this screen.
        skipButton.setOnClickListener { navigateToHome(isGuest = true) }
    }
    
    /**
     * Only a positive check acts; with no session the login form simply stays on screen.
     */
    private fun checkExistingSession() {
        if (userSystemManager.isAuthenticated()) {
            // User already logged in, navigate to home immediately
            navigateToHome(isGuest = false)
        }
    }
    
    private fun performLogin() {
        val email = emailEditText.text.toString().trim()
        // Both fields are trimmed, so a password of only spaces counts as blank and is rejected
        // before any network call.
        val password = passwordEditText.text.toString().trim()
        
        if (email.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Por favor completa todos los campos", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Disables login and register while the request runs; forgot-password and skip stay
        // clickable.
        showLoading(true)
        
        // lifecycleScope dispatches on the main thread and is cancelled with the activity, so the
        // coroutine stops if the screen is destroyed mid-request.
        lifecycleScope.launch {
            try {
                val result = authManager.login(email, password)
                
                when (result) {
                    is ResultWrapper.Success -> {
                        Toast.makeText(this@LoginActivity, "¡Bienvenido!", Toast.LENGTH_SHORT).show()
                        // The loading state is not cleared here because navigateToHome finishes
                        // the activity.
                        navigateToHome(isGuest = false)
                    }
                    is ResultWrapper.Error -> {
                        // An Error result re-enables the buttons and hides the progress bar so the
                        // user can try again.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@LoginActivity, "Error: ${result.message}", Toast.LENGTH_SHORT).show()
                            showLoading(false)
                        }
                    }
                    else -> {
                        // Ignore loading state in login screen
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by login ends the same way as an Error result, with the
                // exception message in the Toast.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@LoginActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    showLoading(false)
                }
            }
        }
    }
    

    
    /**
     * Single switch for the busy state; passing false reverses everything that true sets.
     */
    private fun showLoading(isLoading: Boolean) {
        loginButton.isEnabled = !isLoading
        registerButton.isEnabled = !isLoading
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
    
    private fun navigateToHome(isGuest: Boolean) {
        UserPreferences.setGuestMode(isGuest)
        // Leanback support selects the TV home. For example, Skip on a device reporting
        // FEATURE_LEANBACK starts MainTvActivity with EXTRA_GUEST_MODE true, while a normal login
        // on a phone starts MainMobileActivity with no extra.
        val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val intent = if (isTv) {
            Intent(this, MainTvActivity::class.java)
        } else {
            Intent(this, MainMobileActivity::class.java)
        }
        if (isGuest) {
            intent.putExtra("EXTRA_GUEST_MODE", true)
        }
        startActivity(intent)
        // Removes the login screen from the back stack, so Back from home does not return here.
        finish()
    }

    /**
     * First recovery step: asks for an email and either requests a token or goes straight to the
     * token form.
     */
    private fun showForgotPasswordDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Recuperar Contraseña")
        builder.setMessage("Ingresa tu correo electrónico para recibir un enlace de recuperación")
        
        val input = EditText(this)
        input.hint = "Correo Electrónico"
        // Sets only the email keyboard variation; the only check that follows is for emptiness.
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        builder.setView(input)
        
        builder.setPositiveButton("Enviar") { dialog, _ ->
            val email = input.text.toString().trim()
            // Any non-empty text, after trimming, is sent as the email.
            if (email.isNotEmpty()) {
                android.util.Log.d("LoginActivity", "Starting password reset for email: $email")
                
                lifecycleScope.launch {
                    // forgetPassword runs inside the coroutine, and the result handling below runs
                    // on the main thread.
                    val result = authManager.forgetPassword(email)
                    withContext(Dispatchers.Main) {
                        when (result) {
                            is ResultWrapper.Success -> {
                                android.util.Log.d("LoginActivity", "✅ Password reset successful: ${result.data}")
                                // Show success dialog with option to enter token
                                AlertDialog.Builder(this@LoginActivity).apply {
                                    setTitle("¡Éxito!")
                                    // result.data is the success text returned for the request,
                                    // shown above the hint to check the mailbox.
                                    setMessage("✅ ${result.data}\n\nRevisa tu correo electrónico para obtener el token.")
                                    setPositiveButton("Ya tengo el token") { d, _ ->
                                        d.dismiss()
                                        // Carries the same email into the second step, so the user
                                        // does not type it twice.
                                        showResetPasswordDialog(email)
                                    }
                                    // A null listener means Cerrar only closes the dialog.
                                    setNegativeButton("Cerrar", null)
                                    show()
                                }
                                dialog.dismiss()
                            }
                            is ResultWrapper.Error -> {
                                android.util.Log.e("LoginActivity", "❌ Password reset failed: ${result.message}")
                                Toast.makeText(this@LoginActivity, "❌ Error: ${result.message}", Toast.LENGTH_LONG).show()
                            }
                            else -> {
                                android.util.Log.w("LoginActivity", "⚠️ Unknown result type")
                                Toast.makeText(this@LoginActivity, "Error desconocido", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Por favor ingresa un correo válido", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Cancelar") { dialog, _ -> dialog.cancel() }
        // Skips the request for users who already hold a token from an earlier mail; it still
        // needs the email because resetPassword takes it along with the token.
        builder.setNeutralButton("Ya tengo un token") { dialog, _ ->
            val email = input.text.toString().trim()
            if (email.isNotEmpty()) {
                showResetPasswordDialog(email)
                dialog.dismiss()
            } else {
                Toast.makeText(this, "Por favor ingresa tu correo primero", Toast.LENGTH_SHORT).show()
            }
        }
        builder.show()
    }

    /**
     * Second step: collects the token and a new password and sends them with the email fixed in
     * the first step.
     */
    private fun showResetPasswordDialog(email: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Actualizar Contraseña")
        
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // setPadding takes pixels, so this inset changes in physical size with screen density.
        layout.setPadding(40, 20, 40, 0)
        
        val tokenInput = EditText(this)
        tokenInput.hint = "Pega aquí el Token del correo"
        layout.addView(tokenInput)
        
        val passwordInput = EditText(this)
        passwordInput.hint = "Nueva Contraseña"
        // The password variation masks the typed characters.
        passwordInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        layout.addView(passwordInput)
        
        builder.setView(layout)
        
        builder.setPositiveButton("Cambiar") { dialog, _ ->
            val token = tokenInput.text.toString().trim()
            val newPass = passwordInput.text.toString().trim()
            // Both fields must be non-empty after trimming, otherwise nothing is sent and a Toast
            // asks for all fields.
            if (token.isNotEmpty() && newPass.isNotEmpty()) {
                lifecycleScope.launch {
                    val result = authManager.resetPassword(email, token, newPass)
                    withContext(Dispatchers.Main) {
                        when (result) {
                            is ResultWrapper.Success -> {
                                // Success and error both show the returned text in a long Toast,
                                // taken from data or message.
                                Toast.makeText(this@LoginActivity, "✅ ${result.data}", Toast.LENGTH_LONG).show()
                                dialog.dismiss()
                            }
                            is ResultWrapper.Error -> {
                                Toast.makeText(this@LoginActivity, "❌ ${result.message}", Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Completa todos los campos", Toast.LENGTH_SHORT).show()
            }
        }
        // Atrás only closes this dialog; the first dialog was already dismissed, so the user lands
        // back on the login form.
        builder.setNegativeButton("Atrás") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

}
