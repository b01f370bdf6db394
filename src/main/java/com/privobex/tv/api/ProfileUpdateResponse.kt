package com.privobex.tv.api

/**
 * Resposta ao atualizar perfil.
 */
data class ProfileUpdateResponse(
    val status: Int,
    val message: String,
    val data: UserProfileData?
)
