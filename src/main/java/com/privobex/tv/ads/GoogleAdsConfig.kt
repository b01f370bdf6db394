package com.privobex.tv.ads

import kotlinx.serialization.Serializable

/**
 * AdMob settings. Defaults to disabled, with a frequency of 3.
 */
@Serializable
data class GoogleAdsConfig(
    val enabled: Boolean = false,
    val banner: AdPlacement = AdPlacement(),
    val interstitial: AdPlacement = AdPlacement(),
    val rewarded: AdPlacement = AdPlacement(),
    val frequency: Int = 3
)
