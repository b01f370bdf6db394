package com.privobex.tv.models

data class TvShow(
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
    /** Name of the provider the show comes from, when the id alone does not tell. */
    val provider: String? = null,
    val genres: List<Genre> = emptyList(),
    val cast: List<People> = emptyList(),
    val recommendations: List<Show> = emptyList(),
    val seasons: List<Season> = emptyList(),
) : Show
