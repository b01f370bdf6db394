/*
 * Holds a profile whose id is required, while name, avatar and user_id default to null.
 */
package com.privobex.tv.api

data class ProfileData(
    val id: Int,
    val name: String? = null,
    val avatar: String? = null,
    val user_id: Int? = null
)
