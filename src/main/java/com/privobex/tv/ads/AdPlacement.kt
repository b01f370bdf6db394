package com.privobex.tv.ads

import kotlinx.serialization.Serializable

/**
 * One ad placement of a network: whether it is on and its unit (placement) id.
 */
@Serializable
data class AdPlacement(
    val enabled: Boolean = false,
    val unit_id: String = ""
)
