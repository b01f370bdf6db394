/*
 * Wraps a genre list with a status; both fields default to null.
 */
package com.privobex.tv.api

data class CinematecaGenresResponse(
    val status: Int? = null,
    val genres: List<CinematecaGenre>? = null
)
