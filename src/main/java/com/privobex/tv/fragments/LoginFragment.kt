/*
 * Builds a login screen entirely in code and connects it to AuthManager for sign-in, password
 * recovery and guest entry. createLoginLayout produces the views with fixed ids during
 * onCreateView. onViewCreated then creates the AuthManager, initializes the admin API client and
 * looks those views up by the same ids to attach listeners. Login, recovery and reset requests run
 * as coroutines on the view lifecycle scope and branch on the returned ResultWrapper. Success
 * either relaunches the host activity or chains to the next dialog, and Error shows a toast.
 */
package com.privobex.tv.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.privobex.tv.auth.AuthManager
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {
    
    /**
     * Assigned only in onViewCreated, so the dialogs that call it depend on onViewCreated having
     * run first.
     */
    private lateinit var authManager: AuthManager
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is built programmatically rather than inflated, and the ids assigned there are
        // the ones onViewCreated searches for.
        return createLoginLayout()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        authManager = AuthManager(context)

        // Initialize API client
        com.privobex.tv.api.AdminApiClient.initialize(context, "https://api.example/public/")

        // Verificar si ya está autenticado y NO expiró
        if (authManager.isAuthenticated() && !authManager.isTokenExpired()) {
            // When a stored session is still valid, the method returns here before any listener is
            // attached. None of the buttons then respond, and the guest button keeps the
            // visibility it was built with.
            Toast.makeText(requireContext(), "Ya estÃ¡s autenticado", Toast.LENGTH_SHORT).show()
            return
        }
        
        // These ids match the ones set in createLoginLayout. Because of the safe calls below, a
        // view that is not found just skips its wiring.
        val emailEditText = view.findViewById<EditText>(android.R.id.text1)
        val passwordEditText = view.findViewById<EditText>(android.R.id.text2)
        val loginButton = view.findViewById<Button>(android.R.id.button1)
        val guestButton = view.findViewById<Button>(android.R.id.button2)
        
        loginButton?.setOnClickListener {
            val email = emailEditText?.text.toString().trim()
            val password = passwordEditText?.text.toString().trim()
            
            // Both fields are trimmed first, so input made only of spaces counts as blank and
            // shows the toast instead of sending a request.
            if (email.isNotBlank() && password.isNotBlank()) {
                // Disabling the button stops a second tap from starting a parallel login while the
                // first is pending. It is re-enabled only on Error, because Success finishes the
                // activity.
                loginButton.isEnabled = false
                
                // Tied to the view lifecycle, so the coroutine is cancelled if the view is
                // destroyed before login returns.
                viewLifecycleOwner.lifecycleScope.launch {
                    val result = authManager.login(email, password)
                    when (result) {
                        is com.privobex.tv.auth.ResultWrapper.Success -> {
                            Toast.makeText(requireContext(), "Login exitoso", Toast.LENGTH_LONG).show()
                            // Reiniciar la actividad para refrescar el estado
                            requireActivity().finish()
                            // Calling finish and then startActivity with the same intent
                            // relaunches the activity, so it is rebuilt with the new auth state.
                            // requireActivity still works here because finish only schedules the
                            // destruction.
                            startActivity(requireActivity().intent)
                        }
                        is com.privobex.tv.auth.ResultWrapper.Error -> {
                            Toast.makeText(requireContext(), "Error: ${result.message}", Toast.LENGTH_LONG).show()
                            loginButton.isEnabled = true
                        }
                        is com.privobex.tv.auth.ResultWrapper.Loading -> {
                        }
                    }
                }
            } else {
                // Reached when either field is blank after trimming.
                Toast.makeText(requireContext(), "Completa todos los campos", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Enlace de "¿Olvidaste tu contraseña?" (ID asignado en createLoginLayout)
        val forgotPasswordBtn = view.findViewById<TextView>(16908408)
        // The id must equal the one given to the forgot-password TextView in createLoginLayout. If
        // the two differ, the lookup returns null and the link does nothing.
        forgotPasswordBtn?.let {
            it.setOnClickListener { showForgotPasswordDialog() }
        }
        
        // Modo Invitado (solo si NO es obligatorio)
        guestButton?.visibility = if (com.privobex.tv.utils.UserPreferences.authMandatory) View.GONE else View.VISIBLE
        guestButton?.setOnClickListener {
            // Reinicia la actividad sin iniciar sesión
            requireActivity().finish() 
            // Performs the same relaunch as after a login, but no session has been stored.
            startActivity(requireActivity().intent)
        }
    }

    /**
     * Asks for an email, then either requests a recovery mail or goes straight to the reset
     * dialog. The positive button calls forgetPassword, and on success a second dialog offers
     * showResetPasswordDialog with the same email. The neutral button skips the request for users
     * who already have a token.
     */
    private fun showForgotPasswordDialog() {
        val ctx = requireContext()
        val emailInput = EditText(ctx).apply {
            hint = "Introduce tu email"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        AlertDialog.Builder(ctx)
            .setTitle("Â¿Olvidaste tu contraseÃ±a?")
            .setMessage("Te enviaremos un correo para restablecerla.")
            .setView(emailInput)
            .setPositiveButton("Enviar") { _, _ ->
                val email = emailInput.text.toString().trim()
                // An empty email closes the dialog without a request or any message, unlike the
                // neutral button, which warns.
                if (email.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        val result = authManager.forgetPassword(email)
                        when (result) {
                            is com.privobex.tv.auth.ResultWrapper.Success -> {
                                // Uses ctx, captured before the launch, to build the follow-up
                                // dialog after the suspension.
                                AlertDialog.Builder(ctx)
                                    .setTitle("Â¡Ã‰xito!")
                                    .setMessage("Correo de recuperaciÃ³n enviado. Revisa tu email para obtener el token.")
                                    .setPositiveButton("Ya tengo el token") { _, _ -> showResetPasswordDialog(email) }
                                    .setNegativeButton("Cerrar", null)
                                    .show()
                            }
                            is com.privobex.tv.auth.ResultWrapper.Error -> {
                                Toast.makeText(ctx, "Error: ${result.message}", Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    }
                }
            }
            .setNeutralButton("Ya tengo el token") { _, _ ->
                val email = emailInput.text.toString().trim()
                if (email.isNotEmpty()) {
                    showResetPasswordDialog(email)
                } else {
                    Toast.makeText(ctx, "Por favor ingresa tu correo primero", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Collects the token and a new password and passes them, with the email carried over from the
     * recovery dialog, to authManager.resetPassword. The method is public, but it still needs the
     * authManager assigned in onViewCreated.
     */
    fun showResetPasswordDialog(email: String) {
        val context = requireContext()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(40, 20, 40, 0)
        }

        val tokenInput = EditText(context).apply {
            hint = "Token del correo"
        }
        val passwordInput = EditText(context).apply {
            hint = "Nueva ContraseÃ±a"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        layout.addView(tokenInput)
        layout.addView(passwordInput)

        AlertDialog.Builder(context)
            .setTitle("Actualizar ContraseÃ±a")
            .setView(layout)
            .setPositiveButton("Cambiar") { _, _ ->
                val token = tokenInput.text.toString().trim()
                val newPassword = passwordInput.text.toString().trim()
                // Both fields must be non-empty after trimming. Otherwise the dialog closes with
                // no request and no message.
                if (token.isNotEmpty() && newPassword.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        val result = authManager.resetPassword(email, token, newPassword)
                        when (result) {
                            is com.privobex.tv.auth.ResultWrapper.Success -> {
                                // On success only this toast appears, showing result.data as
                                // returned, and no screen change follows.
                                Toast.makeText(context, "âœ… ${result.data}", Toast.LENGTH_LONG).show()
                            }
                            is com.privobex.tv.auth.ResultWrapper.Error -> {
                                Toast.makeText(context, "â Œ ${result.message}", Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    }
                }
            }
            .setNegativeButton("AtrÃ¡s", null)
            .show()
    }
    
    /**
     * Builds a vertical, centered LinearLayout holding the title, email field, password field,
     * login button, forgot-password link and guest button, in that order. Each interactive view
     * gets a fixed id that onViewCreated relies on, so changing an id here requires the same
     * change there. Margins and padding are raw pixel values.
     */
    private fun createLoginLayout(): View {
        val context = requireContext()
        
        val layout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            gravity = android.view.Gravity.CENTER
        }
        
        // Título
        val title = TextView(context).apply {
            text = "PrivoBex"
            textSize = 28f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 48
            }
        }
        layout.addView(title)
        
        // Email input
        val emailEditText = EditText(context).apply {
            // onViewCreated finds the email field by this id.
            id = android.R.id.text1
            hint = "Correo ElectrÃ³nico"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 24
            }
        }
        layout.addView(emailEditText)
        
        // Password input
        val passwordEditText = EditText(context).apply {
            id = android.R.id.text2
            hint = "ContraseÃ±a"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 32
            }
        }
        layout.addView(passwordEditText)
        
        // Login button
        val loginButton = Button(context).apply {
            id = android.R.id.button1
            text = "Iniciar SesiÃ³n"
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        layout.addView(loginButton)
        
        // Forgot Password Button
        val forgotPassword = TextView(context).apply {
            // Must stay equal to the literal passed to findViewById in onViewCreated.
            id = 16908408
            text = "Â¿Olvidaste tu contraseÃ±a?"
            setTextColor(android.graphics.Color.GRAY)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 24, 0, 24)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        layout.addView(forgotPassword)

        // Guest button
        val guestButton = Button(context).apply {
            id = android.R.id.button2
            text = "Entrar como Invitado"
            // With the background removed, only the white text of the button is drawn.
            background = null
            setTextColor(android.graphics.Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 16
            }
        }
        layout.addView(guestButton)
        
        return layout
    }
}
