/*
 * Shows a ten-button rating dialog. A tap checks the login, resolves the media id, posts the score
 * with the bearer token on the IO dispatcher, then shows the outcome in a toast on the main thread
 * and closes. The resolved id is kept in a field, so later taps in the same dialog skip the
 * resolver.
 */
package com.privobex.tv.ui

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.widget.Toast
import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.databinding.DialogRatingTvBinding
import com.privobex.tv.utils.MediaIdResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RatingTvDialog(
    context: Context,
    private val mediaId: String,
    private val type: String,
    private val movieName: String = "CineMatecaTv",
    private val poster: String? = null
) : Dialog(context) {

    private val binding = DialogRatingTvBinding.inflate(LayoutInflater.from(context))
    /**
     * postRating switches this scope to IO for the request and back to Main for toasts and
     * dismiss.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val authManager = AuthManager(context)
    private var resolvedMediaId: String? = null

    init {
        setContentView(binding.root)
        setupListeners()
    }

    private fun setupListeners() {
        val buttons = listOf(binding.btn1, binding.btn2, binding.btn3, binding.btn4, binding.btn5, 
                            binding.btn6, binding.btn7, binding.btn8, binding.btn9, binding.btn10)
        
        // Index 0..9 maps to scores 1..10, so btn7 (index 6) posts rating 7.
        buttons.forEachIndexed { index, button ->
            button.setOnClickListener { postRating(index + 1) }
        }
    }

    /**
     * If the cached value is still null after resolving, the !! throws, and postRating's catch
     * reports it as the network-error toast.
     */
    private suspend fun getResolvedId(): String {
        if (resolvedMediaId == null) {
            resolvedMediaId = MediaIdResolver.resolve(mediaId, movieName, type, null, "es", true)
        }
        return resolvedMediaId!!
    }

    private fun postRating(rating: Int) {
        if (!authManager.isAuthenticated()) {
            Toast.makeText(context, "Debes iniciar sesión para calificar", Toast.LENGTH_SHORT).show()
            dismiss()
            return
        }

        // A missing token returns silently, with no toast and no dismiss, unlike the
        // unauthenticated branch.
        val token = authManager.getToken() ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val finalId = getResolvedId()
                // The score goes out as a Double, so 8 is sent as 8.0, and poster may be null.
                val response = AdminApiClient.getService().addRating(
                    "Bearer $token",
                    finalId,
                    rating.toDouble(),
                    type,
                    movieName,
                    poster
                )
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        Toast.makeText(context, "¡Gracias por calificar!", Toast.LENGTH_SHORT).show()
                    } else {
                        val code = response.code()
                        val body = response.errorBody()?.string()
                        Log.e("RatingDebug", "POST Error: $code - $body")
                        // Only 401 and 500 get custom text, so a 404 shows "Error: 404".
                        val msg = when(code) {
                            401 -> "Sesión expirada."
                            500 -> "Contenido no disponible para calificación."
                            else -> "Error: $code"
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                    // Dismiss runs after both success and HTTP error.
                    dismiss()
                }
            } catch (e: Exception) {
                // Failures in resolving, the request or reading the error body all end here.
                Log.e("RatingDebug", "POST Exception: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Error de red", Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
        }
    }
}
