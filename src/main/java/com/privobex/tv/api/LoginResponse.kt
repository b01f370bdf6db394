package com.privobex.tv.api

/**
 * All fields are nullable and default to null, so one type can hold either token fields or a
 * message with per-key error lists.
 */
data class LoginResponse(
    val status: Int? = null,
    val access_token: String? = null,
    val token_type: String? = null,
    val expires_in: Int? = null,
    val refresh_token: String? = null,
    val message: String? = null,
    val errors: Map<String, List<String>>? = null
)
