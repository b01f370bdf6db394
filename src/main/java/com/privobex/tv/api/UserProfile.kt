/*
 * Pairs an integer status with non-null UserProfileData; neither field has a default.
 */
package com.privobex.tv.api

data class UserProfile(
    val status: Int,
    val data: UserProfileData
)
