/*
 * Ad settings that default to disabled, with three default placements and a frequency of 3.
 */
package com.privobex.tv.api

data class GoogleAdsConfigResponse(
    val enabled: Boolean = false,
    val banner: AdPlacementResponse = AdPlacementResponse(),
    val interstitial: AdPlacementResponse = AdPlacementResponse(),
    val rewarded: AdPlacementResponse = AdPlacementResponse(),
    val frequency: Int = 3
)
