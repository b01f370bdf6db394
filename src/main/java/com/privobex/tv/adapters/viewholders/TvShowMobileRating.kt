/*
 * Sends the user's rating for the bound show to the admin API and reports the result with a toast
 * on the main thread. Any exception, whether from resolving the id or from the call, ends in a
 * short network-error toast instead of propagating.
 */
package com.privobex.tv.adapters.viewholders

import android.util.Log
import android.widget.RatingBar
import android.widget.Toast

import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.utils.MediaIdResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvShowViewHolder.submitRating(token: String, ratingValue: Float, ratingBar: RatingBar) {
    try {
        val safeId = MediaIdResolver.resolve(tvShow.id, tvShow.title, "serie")
        // The bar value is doubled before sending, so 3.5 stars goes out as 7.0.
        val response = AdminApiClient.getService().addRating(
            "Bearer $token", safeId, (ratingValue * 2).toDouble(), "serie", tvShow.title, tvShow.poster
        )
        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                Toast.makeText(ratingBar.context, "¡Calificación enviada!", Toast.LENGTH_SHORT).show()
            } else {
                val errorCode = response.code()
                Log.e("RatingDebug", "POST Error: $errorCode - ${response.errorBody()?.string()}")
                // Only 401 and 500 get specific messages; any other failing code is shown to the
                // user as its number.
                val msg = when (errorCode) {
                    401 -> "Sesión expirada."
                    500 -> "Este contenido no se puede calificar actualmente."
                    else -> "Error al calificar ($errorCode)"
                }
                Toast.makeText(ratingBar.context, msg, Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(ratingBar.context, "Error de red", Toast.LENGTH_SHORT).show()
        }
    }
}
