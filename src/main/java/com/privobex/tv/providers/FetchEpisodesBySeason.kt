package com.privobex.tv.providers

import com.privobex.tv.models.Episode

/**
 * Episodios de una temporada, para series y animes.
 * El prefijo del id de temporada decide el endpoint y el prefijo de los ids de episodio.
 */
internal suspend fun PrivoBexProvider.fetchEpisodesBySeason(seasonId: String): List<Episode> {
    // Errors, failed responses and missing bodies all yield an empty list.
    return try {
        // "sea_anime:42" yields "42"; an id without a colon passes through whole.
        val rawId = seasonId.substringAfter(":")
        // Any other prefix, or none, uses the series endpoint.
        val isAnime = seasonId.startsWith("sea_anime:")
        val resp = if (isAnime) apiService.getAnimeEpisodes(rawId, code)
                   else         apiService.getSeriesEpisodes(rawId, code)
        if (!resp.isSuccessful) return emptyList()
        val all = resp.body()?.episodes ?: return emptyList()
        all.map {
            val prefix = if (isAnime) "ep_anime" else "ep_serie"
            Episode(
                id = "$prefix:" + it.id,
                number = it.episode_number ?: 0,
                title = it.title ?: ("Episodio " + it.episode_number),
                poster = it.still_path.fixImageUrl(),
                overview = it.overview
            )
        }
    } catch (_: Exception) { emptyList() }
}
