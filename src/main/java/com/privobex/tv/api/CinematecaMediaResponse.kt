/*
 * Wraps a status and a nullable list of media records under data.
 */
package com.privobex.tv.api

data class CinematecaMediaResponse(
    val status: Int? = null,
    val data: List<CinematecaMedia>? = null
)
