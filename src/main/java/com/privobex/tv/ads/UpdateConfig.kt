/*
 * Carries update-prompt settings as a plain serializable value with no logic of its own.
 */
package com.privobex.tv.ads

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class UpdateConfig(
    val latestVersion: String = "",
    val update_title: String = "Update Available",
    val releaseNotes: String = "",
    val download_url: String = "",
    val force_update: Boolean = false
)
