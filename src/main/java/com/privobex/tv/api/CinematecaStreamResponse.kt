/*
 * Holds a stream reply: an optional status and list of video sources, both defaulting to null.
 */
package com.privobex.tv.api

data class CinematecaStreamResponse(
    val status: Int? = null,
    val videos: List<CinematecaVideoSource>? = null
)
