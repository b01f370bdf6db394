/*
 * Facebook settings like the AppLovin ones but without a rewarded placement; enabled defaults to
 * off.
 */
package com.privobex.tv.ads

import kotlinx.serialization.Serializable

@Serializable
data class FacebookConfig(
    val enabled: Boolean = false,
    val banner: AdPlacement = AdPlacement(),
    val interstitial: AdPlacement = AdPlacement(),
)
