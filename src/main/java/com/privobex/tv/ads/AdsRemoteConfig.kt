package com.privobex.tv.ads

import kotlinx.serialization.Serializable

/**
 * Wrapper class for the remote configuration of ads, player and update settings.
 */
@Serializable
data class AdsRemoteConfig(
    val status: Int = 200,
    val unity: UnityAdsConfig = UnityAdsConfig(),
    val google_ads: GoogleAdsConfig = GoogleAdsConfig(),
    val startapp: StartAppConfig = StartAppConfig(),
    val applovin: AppLovinConfig = AppLovinConfig(),
    val facebook: FacebookConfig = FacebookConfig(),
    val player: PlayerAdsConfig = PlayerAdsConfig(),
    val update: UpdateConfig = UpdateConfig()
)
