package com.privobex.tv.api

/**
 * Ad settings that default to disabled, with default banner and interstitial placements.
 */
data class FacebookConfigResponse(
    val enabled: Boolean = false,
    val banner: AdPlacementResponse = AdPlacementResponse(),
    val interstitial: AdPlacementResponse = AdPlacementResponse()
)
