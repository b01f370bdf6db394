package com.privobex.tv.models

data class Movie(
    override val id: String,
    val title: String,
    val overview: String? = null,
    val released: String? = null,
    val runtime: Int? = null,
    val trailer: String? = null,
    val quality: String? = null,
    override val rating: Double? = null,
    val poster: String? = null,
    val banner: String? = null,
    val originalTitle: String? = null,
    var imdbId: String? = null,
    val genres: List<Genre> = emptyList(),
    val cast: List<People> = emptyList(),
    val recommendations: List<Show> = emptyList(),
) : Show
