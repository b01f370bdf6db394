package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

/** Episodios recientes. */
internal suspend fun PrivoBexProvider.fetchHomeEpisodes(): List<CinematecaMedia> =
    tryFetch { apiService.getRecentEpisodes(code) }
