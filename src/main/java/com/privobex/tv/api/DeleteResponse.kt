package com.privobex.tv.api

// Respuesta de una eliminación
data class DeleteResponse(
    val status: Int? = null,
    val message: String,
    val error: String? = null
)
