package com.privobex.tv.models

import com.privobex.tv.adapters.AppAdapter

data class Episode(
    val id: String,
    val number: Int,
    val title: String? = null,
    val overview: String? = null,
    val released: String? = null,
    val poster: String? = null,
    val tvShow: TvShow? = null,
    val season: Season? = null,
) : AppAdapter.Item
