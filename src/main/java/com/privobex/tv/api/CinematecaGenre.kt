package com.privobex.tv.api

/**
 * A genre of the admin catalogue.
 */
data class CinematecaGenre(
    val id: Int,
    val name: String
)
