/*
 * Serializable player ad flags; when fields are absent, ads default on, while unlocking and the
 * pre-play interstitial default off.
 */
package com.privobex.tv.ads

import kotlinx.serialization.Serializable

@Serializable
data class PlayerAdsConfig(
    val ads_enabled: Boolean = true,
    val unlock_content_with_ads: Boolean = false,
    val show_interstitial_before_play: Boolean = false
)
