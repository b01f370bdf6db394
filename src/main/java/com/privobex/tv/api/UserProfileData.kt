package com.privobex.tv.api

/**
 * The signed-in user as api/user returns it. active != 1 means the account is suspended.
 */
data class UserProfileData(
    val id: Int,
    val name: String?,
    val email: String?,
    val avatar: String?,
    val premuim: Int?,
    val active: Int?,
    val verified: Int?,
    val created_at: String?,
    val devices: List<DeviceData>?
)
