/*
 * Turns the server's reply to a rating post into a toast: a short success message, or a longer
 * message chosen by HTTP status.
 */
package com.privobex.tv.adapters.viewholders

import android.util.Log
import android.widget.RatingBar
import android.widget.Toast

import com.privobex.tv.models.Rating

import retrofit2.Response

internal fun mobileRatingResponse(
    response: Response<Rating>,
    bar: RatingBar,
) {
    if (response.isSuccessful) {
        Toast.makeText(bar.context, "¡Calificación enviada!", Toast.LENGTH_SHORT).show()
    } else {
        val code = response.code()
        // The error body may be missing, in which case null is logged.
        val error = response.errorBody()?.string()
        Log.e("RatingDebug", "POST Error: $code - $error")
        val msg =
            when (code) {
                401 -> "Sesión expirada."
                500 -> "Este contenido no se puede calificar actualmente."
                else -> "Error al calificar ($code)"
            }
        Toast.makeText(bar.context, msg, Toast.LENGTH_LONG).show()
    }
}
