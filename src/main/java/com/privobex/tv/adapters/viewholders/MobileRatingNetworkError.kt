/*
 * Shows a short toast reporting a network error for a rating.
 */
package com.privobex.tv.adapters.viewholders

import android.widget.RatingBar
import android.widget.Toast

internal fun mobileRatingNetworkError(bar: RatingBar) {
    Toast.makeText(bar.context, "Error de red", Toast.LENGTH_SHORT).show()
}
