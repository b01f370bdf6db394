/*
 * Holds three player ad flags; by default ads are on and the other two are off.
 */
package com.privobex.tv.api

data class PlayerAdsConfigResponse(
    val ads_enabled: Boolean = true,
    val unlock_content_with_ads: Boolean = false,
    val show_interstitial_before_play: Boolean = false
)
