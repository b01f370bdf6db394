/*
 * Ad settings: an enabled flag, false by default, plus banner, interstitial and rewarded
 * placements, each defaulting to a default-constructed AdPlacementResponse.
 */
package com.privobex.tv.api

data class AppLovinConfigResponse(
    val enabled: Boolean = false,
    val banner: AdPlacementResponse = AdPlacementResponse(),
    val interstitial: AdPlacementResponse = AdPlacementResponse(),
    val rewarded: AdPlacementResponse = AdPlacementResponse()
)
