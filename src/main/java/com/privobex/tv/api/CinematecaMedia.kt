/*
 * Holds one media record whose snake_case property names match the JSON keys; only id is required,
 * and every other field may be null.
 */
package com.privobex.tv.api

/**
 * Integer flags such as is_anime, vip and premuim default to 0 when a caller omits them.
 */
data class CinematecaMedia(
    val id: String,
    val tmdb_id: String? = null,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    val poster_path: String? = null,
    val backdrop_path: String? = null,
    val preview_path: String? = null,
    val vote_average: Float? = null,
    val release_date: String? = null,
    val first_air_date: String? = null,
    val runtime: String? = null,
    val quality: String? = null,
    val type: String? = null,
    val is_anime: Int? = 0,
    val live: Int? = 0,
    val vip: Int? = 0,
    val premuim: Int? = 0,
    val genres: List<CinematecaGenre>? = null,
    val seasons: List<CinematecaSeason>? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
