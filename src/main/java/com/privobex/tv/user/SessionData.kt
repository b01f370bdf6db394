/*
 * Serializable record of a login session's token, lifetime, user and login time.
 */
package com.privobex.tv.user

import kotlinx.serialization.Serializable

/**
 * Defaults fill fields absent from decoded input; loginTime then takes the current millisecond
 * clock.
 */
@Serializable
data class SessionData(
    val token: String,
    val tokenType: String = "Bearer",
    val expiresIn: Long = 3600,
    val user: UserData,
    val loginTime: Long = System.currentTimeMillis()
)
