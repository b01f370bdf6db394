/*
 * Base type of link-to-Video extractors plus a registry. The companion picks the first extractor,
 * in list order, whose host or domain patterns fit the link, and delegates to it.
 */
package com.privobex.tv.extractors

import com.privobex.tv.models.Video

/**
 * Turns a video host's page link into a playable Video. Each extractor claims the links on its
 * own host (mainUrl) or on hosts matching rotatingDomain.
 */
abstract class Extractor {
    abstract val name: String
    abstract val mainUrl: String
    open val rotatingDomain: List<Regex> = emptyList()

    abstract suspend fun extract(link: String): Video

    companion object {
        /** The extractors the app knows. */
        private val extractors: List<Extractor> = listOf(
            UnlimPlayExtractor(),
            UchExtractor(),
        )

        /**
         * Extracts the link with the extractor that claims it; throws when none does, so callers
         * fall back to their own handling.
         */
        suspend fun extract(link: String, server: Video.Server? = null): Video {
            val hostAndPath = link.substringAfter("://")
            // A port stays in the host, so video.example:8080 does not equal video.example.
            val host = hostAndPath.substringBefore("/").removePrefix("www.")
            val extractor = extractors.find {
                host == it.mainUrl.substringAfter("://").substringBefore("/").removePrefix("www.") ||
                    it.rotatingDomain.any { regex -> regex.containsMatchIn(hostAndPath) }
            } ?: throw Exception("No extractor for $link")
            return extractor.extract(link)
        }
    }
}
