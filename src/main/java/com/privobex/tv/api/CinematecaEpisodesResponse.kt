/*
 * Wraps an episode list with a status; both default to null.
 */
package com.privobex.tv.api

data class CinematecaEpisodesResponse(
    val status: Int? = null,
    val episodes: List<CinematecaEpisode>? = null
)
