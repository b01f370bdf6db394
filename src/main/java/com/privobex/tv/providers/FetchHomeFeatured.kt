package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

/** Contenido destacado. */
internal suspend fun PrivoBexProvider.fetchHomeFeatured(): List<CinematecaMedia> =
    tryFetch { apiService.getFeaturedContent(code) }
