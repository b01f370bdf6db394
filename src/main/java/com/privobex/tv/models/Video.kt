/*
 * What the player receives: a stream with its headers and subtitles, the kind of item played, and
 * the servers a provider offers for it.
 */
package com.privobex.tv.models

import java.io.Serializable

/**
 * A playable stream: its URL, and the headers and subtitles the player needs.
 */
data class Video(
    val source: String,
    val subtitles: List<String> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    /** The stream's MIME type when known, e.g. "application/x-mpegURL" for HLS. */
    val type: String? = null,
) {
    /** What is played; passed between screens, so it is Serializable. */
    sealed class Type : Serializable {
        data class Movie(val id: String) : Type()

        /**
         * Carries the show's id alongside the episode's, in its own Serializable type, so the
         * whole Type can pass between screens.
         */
        data class Episode(val id: String, val tvShow: TvShow) : Type() {
            data class TvShow(val id: String) : Serializable
        }
    }

    data class Server(
        val id: String,
        val name: String,
        val src: String = "",
    ) {
        /** The video, when the provider already has it; getVideo then needs no request. */
        var video: Video? = null
    }
}
