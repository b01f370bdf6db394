/*
 * Serializable user record that UserSystemManager stores as JSON; missing optional fields take
 * these defaults when decoded.
 */
package com.privobex.tv.user

import kotlinx.serialization.Serializable

@Serializable
data class UserData(
    val id: String,
    val name: String,
    val email: String,
    val avatar: String? = null,
    val subscription: String = "free",
    val active: Int = 1,
    val verified: Int = 0,
    val createdAt: String? = null
)
