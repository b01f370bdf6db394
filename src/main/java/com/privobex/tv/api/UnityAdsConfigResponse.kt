/*
 * Holds ad settings plus banner, interstitial and rewarded placements; every field has a default,
 * so it can be built with no arguments.
 */
package com.privobex.tv.api

data class UnityAdsConfigResponse(
    val enabled: Boolean = false,
    val game_id: String = "",
    val app_key: String = "",
    val unity_show: Int = 0,
    val banner: AdPlacementResponse = AdPlacementResponse(),
    val interstitial: AdPlacementResponse = AdPlacementResponse(),
    val rewarded: AdPlacementResponse = AdPlacementResponse()
)
