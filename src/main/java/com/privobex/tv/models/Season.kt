package com.privobex.tv.models

data class Season(
    val id: String,
    val number: Int,
    val title: String? = null,
    val poster: String? = null,
    val episodes: List<Episode> = emptyList(),
)
