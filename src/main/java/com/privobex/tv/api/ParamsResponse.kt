package com.privobex.tv.api

/**
 * Carries version details and an Int force_update; optional strings default to null and the three
 * Boolean fields to false.
 */
data class ParamsResponse(
    val status: Int,
    val version: String,
    val force_update: Int,
    val latest_version: String? = null,
    val download_url: String? = null,
    val release_notes: String? = null,
    val crash: Boolean = false,
    val hash256: Boolean = false,
    val auth: Boolean = false
)
