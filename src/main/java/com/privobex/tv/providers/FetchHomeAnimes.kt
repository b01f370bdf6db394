package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

/** Animes recientes. */
internal suspend fun PrivoBexProvider.fetchHomeAnimes(): List<CinematecaMedia> =
    tryFetch { apiService.getRecentAnimes(code) }
