/*
 * Holds the app's remote settings as one value: update details, switches and IDs for several ad
 * networks, social links, and device-check and device-limit settings.
 */
package com.privobex.tv.api

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor and any field
 * left out gets its default. Switches are Ints that start at 0, max_devices and both frequency
 * fields start at 3, and the three Unity placement IDs start as fixed names. Passing null
 * explicitly replaces the default, so callers still have to handle null.
 */
data class CinematecaSettingsResponse(
    val unity_game_id: String? = null,
    val latestVersion: String? = null,
    val update_title: String? = null,
    val releaseNotes: String? = null,
    val url: String? = null,
    val app_url_android: String? = null,
    val default_network: String? = null,
    val default_network_player: String? = null,
    val wach_ads_to_unlock: Int? = 0,
    val wach_ads_to_unlock_player: Int? = 0,
    val unityads_banner: Int? = 0,
    val unityads_interstitial: Int? = 0,
    val ad_show_interstitial: Int? = 0,
    val ad_interstitial: Int? = 0,
    val unity_banner_placement_id: String? = "Banner_Android",
    val unity_interstitial_placement_id: String? = "Interstitial_Android",
    val unity_reward_placement_id: String? = "Rewarded_Android",
    val ironsource_app_key: String? = null,
    val ironsource_banner: Int? = 0,
    val ironsource_interstitial: Int? = 0,
    val ironsource_banner_placement_name: String? = null,
    val ironsource_interstitial_placement_name: String? = null,
    val ironsource_reward_placement_name: String? = null,
    val telegram_url: String? = null,
    val unity_show: Int? = 0,
    val app_name: String? = null,
    val facebook_url: String? = null,
    val twitter_url: String? = null,
    val instagram_url: String? = null,
    val vpn: Int? = 0,
    val root_detection: Int? = 0,
    val device_management: Int? = 0,
    val max_devices: Int? = 3,
    // AdMob
    val admob_enabled: Int? = 0,
    val admob_banner_unit_id: String? = null,
    val admob_interstitial_unit_id: String? = null,
    val admob_rewarded_unit_id: String? = null,
    val admob_frequency: Int? = 3,
    // StartApp
    val startapp_enabled: Int? = 0,
    val startapp_app_id: String? = null,
    val startapp_frequency: Int? = 3
)
