package com.privobex.tv.api

// Respuesta con los datos de un dispositivo
data class DeviceResponse(
    val status: Int,
    val message: String,
    val data: DeviceData?
)
