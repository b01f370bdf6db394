/*
 * Holds a per-network ad configuration reply, with each network section defaulting to an empty
 * config object when left out of the constructor.
 */
package com.privobex.tv.api

/**
 * status has no default, so every constructor call must supply it.
 */
data class AdsRemoteConfigResponse(
    val status: Int,
    val unity: UnityAdsConfigResponse = UnityAdsConfigResponse(),
    val google_ads: GoogleAdsConfigResponse = GoogleAdsConfigResponse(),
    val startapp: StartAppConfigResponse = StartAppConfigResponse(),
    val applovin: AppLovinConfigResponse = AppLovinConfigResponse(),
    val facebook: FacebookConfigResponse = FacebookConfigResponse(),
    val player: PlayerAdsConfigResponse = PlayerAdsConfigResponse()
)
