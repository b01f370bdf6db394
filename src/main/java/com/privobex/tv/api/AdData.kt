package com.privobex.tv.api

/**
 * The house ad in AdsResponse: its video link, length and skip offset in seconds.
 */
data class AdData(
    val id: Int,
    val title: String?,
    val link: String,
    val duration: Int,
    val skipoffset: Int,
    val clickThroughUrl: String?
)
