/*
 * Holds a status code and a list of device entries.
 */
package com.privobex.tv.api

data class DevicesResponse(
    val status: Int,
    val data: List<DeviceData>
)
