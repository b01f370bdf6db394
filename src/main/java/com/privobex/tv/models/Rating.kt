package com.privobex.tv.models

/**
 * A user's rating of a title, as api/media/addrating answers it.
 */
data class Rating(
    val media_id: String? = null,
    val rating: Int? = null
)
