package com.privobex.tv.api

/**
 * Fuente de video de un episodio
 */
data class CinematecaVideoSource(
    val id: Int? = null,
    val server: String? = null,
    val link: String? = null,
    val lang: String? = null,
    val type: String? = null,
    val embed: Int? = 0
)
