/*
 * Serializable Unity Ads settings: an enabled flag, game id, app key, banner, interstitial and
 * rewarded placements, and unity_show, all defaulted.
 */
package com.privobex.tv.ads

import kotlinx.serialization.Serializable

@Serializable
data class UnityAdsConfig(
    val enabled: Boolean = false,
    val game_id: String = "",
    val app_key: String = "",
    val banner: AdPlacement = AdPlacement(),
    val interstitial: AdPlacement = AdPlacement(),
    val rewarded: AdPlacement = AdPlacement(),
    val unity_show: Int = 0
)
