package com.privobex.tv.api

// Episode model
data class CinematecaEpisode(
    val id: String,
    val tmdb_id: String? = null,
    val title: String? = null,
    val overview: String? = null,
    val still_path: String? = null,
    val episode_number: Int? = null,
    val season_number: Int? = null,
    val air_date: String? = null
)
