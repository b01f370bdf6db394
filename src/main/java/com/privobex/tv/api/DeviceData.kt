package com.privobex.tv.api

// Datos de un dispositivo de la API
data class DeviceData(
    val id: Int,
    val user_id: Int,
    val device_id: String,
    val device_name: String,
    val device_model: String?,
    val device_type: String,
    val device_os: String?,
    val device_os_version: String?,
    val app_version: String?,
    val last_access: String?,
    val created_at: String,
    val updated_at: String
)
