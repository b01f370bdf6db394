/*
 * Holds one season's data; only id is required, other fields default to null.
 */
package com.privobex.tv.api

data class CinematecaSeason(
    val id: Int,
    val seasons_id: String? = null,
    val season_number: Int? = null,
    val name: String? = null,
    val episodes: List<CinematecaEpisode>? = null
)
