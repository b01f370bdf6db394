package com.privobex.tv.api

/**
 * Carries a status code and a message, both required and non-null.
 */
data class LogoutResponse(
    val status: Int,
    val message: String
)
