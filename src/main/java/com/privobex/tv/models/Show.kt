/*
 * The common face of movies and TV shows: an id and a rating.
 */
package com.privobex.tv.models

import com.privobex.tv.adapters.AppAdapter

/**
 * A title a provider lists: a Movie or a TvShow.
 */
interface Show : AppAdapter.Item {
    val id: String
    val rating: Double?
}
