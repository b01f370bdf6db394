/*
 * Wraps a status and search results, read from the search key.
 */
package com.privobex.tv.api

data class CinematecaSearchResponse(
    val status: Int? = null,
    val search: List<CinematecaMedia>? = null
)
