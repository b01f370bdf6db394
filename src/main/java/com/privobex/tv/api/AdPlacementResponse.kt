package com.privobex.tv.api

/**
 * One placement in the ads settings response.
 */
data class AdPlacementResponse(
    val enabled: Boolean = false,
    val unit_id: String = ""
)
