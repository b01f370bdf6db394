/*
 * Version-check data: versions, download link, changelog and update flags; only review_mode has a
 * default, true.
 */
package com.privobex.tv.api

data class AppVersionResponse(
    val status: Int,
    val current_version: String,
    val latest_version: String,
    val download_url: String,
    val force_update: Int,
    val changelog: String,
    val review_mode: Boolean = true,
    val update_available: Boolean
)
