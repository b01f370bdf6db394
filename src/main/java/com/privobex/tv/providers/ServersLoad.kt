/*
 * Fetches the stream sources for an episode or a movie and turns each one into a Video.Server.
 * Episodes whose id starts with "ep_anime:" use the anime stream call, and other episodes use the
 * plain one. Any exception is printed and swallowed, so callers get an empty or partial list
 * rather than a failure.
 */
package com.privobex.tv.providers

import com.privobex.tv.models.Video

class ServersLoad(
    private val id: String,
    private val videoType: Video.Type,
    private val provider: PrivoBexProvider
) {
    suspend fun load(): List<Video.Server> {
        val servers = mutableListOf<Video.Server>()
        
        try {
            val contentId = id.substringAfter(":")
            val isFromAnime = id.startsWith("ep_anime:")

            val response = when (videoType) {
                is Video.Type.Episode -> {
                    if (isFromAnime) {
                        provider.apiService.getEpisodeStreamAnime(contentId, provider.code)
                    } else {
                        provider.apiService.getEpisodeStream(contentId, provider.code)
                    }
                }
                is Video.Type.Movie -> {
                    provider.apiService.getMovieStream(contentId, provider.code)
                }
            }

            // The response status is never checked, and Retrofit gives a null body for
            // unsuccessful responses, so a failed call or missing list adds no servers.
            response.body()?.videos?.forEach { source ->
                val sourceId = source.id?.toString() ?: source.link ?: ""
                servers.add(
                    Video.Server(
                        id = sourceId,
                        name = source.server ?: "Servidor",
                        src = source.link ?: ""
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return servers
    }
}
