package com.privobex.tv.ads

/**
 * The house ad served by the admin API, as the player plays it.
 */
data class AdInfo(
    val id: Int,
    val title: String?,
    val videoUrl: String,
    val duration: Int,
    val skipOffset: Int,
    val clickThroughUrl: String?
)
