/*
 * Serializable AppLovin settings: enabled defaults to off, and any absent banner, interstitial or
 * rewarded placement decodes as a default AdPlacement.
 */
package com.privobex.tv.ads

import kotlinx.serialization.Serializable

@Serializable
data class AppLovinConfig(
    val enabled: Boolean = false,
    val banner: AdPlacement = AdPlacement(),
    val interstitial: AdPlacement = AdPlacement(),
    val rewarded: AdPlacement = AdPlacement(),
)
