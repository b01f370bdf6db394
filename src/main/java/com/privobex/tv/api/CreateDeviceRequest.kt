package com.privobex.tv.api

// Request body para crear un dispositivo
data class CreateDeviceRequest(
    val device_name: String,
    val device_model: String,
    val device_type: String
)
