/*
 * Four nullable profile fields; none has a default, so each must be passed.
 */
package com.privobex.tv.api

data class UpdateProfileRequest(
    val name: String?,
    val email: String?,
    val phone: String?,
    val avatar: String?
)
