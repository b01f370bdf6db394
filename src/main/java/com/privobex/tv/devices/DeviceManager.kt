/*
 * Wraps the admin API's device endpoints so callers can list, create and delete the signed-in
 * user's devices without handling HTTP or exceptions. Each suspend method moves to the IO
 * dispatcher, gets an auth header from AuthManager, calls the shared AdminApiClient service and
 * turns every outcome into a DeviceResult. A missing header returns an error before any network
 * call, and thrown exceptions become Error values instead of reaching the caller.
 */
package com.privobex.tv.devices

import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.api.CreateDeviceRequest
import com.privobex.tv.api.DeviceData
import com.privobex.tv.auth.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceManager(private val authManager: AuthManager) {

    suspend fun getDevices(): DeviceResult<List<DeviceData>> = withContext(Dispatchers.IO) {
        try {
            // Returning from withContext makes this Error the whole method's result, so no request
            // is sent without a header.
            val authHeader = authManager.getAuthHeader() ?: return@withContext DeviceResult.Error("Not authenticated")
            val response = AdminApiClient.service.getUserDevices(authHeader)
            if (response.isSuccessful && response.body() != null) {
                // An HTTP success is not enough: the body's own status field must also be 200
                // before the data is accepted.
                if (response.body()!!.status == 200) {
                    DeviceResult.Success(response.body()!!.data)
                } else {
                    DeviceResult.Error("Failed to fetch devices")
                }
            } else {
                // This is the HTTP failure path, which uses the response's status message with a
                // fixed fallback.
                DeviceResult.Error(response.message() ?: "Failed to fetch devices")
            }
        } catch (e: Exception) {
            DeviceResult.Error(e.message ?: "Error fetching devices")
        }
    }

    suspend fun registerDevice(deviceName: String, deviceModel: String, deviceType: String = "mobile"): DeviceResult<DeviceData> = withContext(Dispatchers.IO) {
        try {
            val authHeader = authManager.getAuthHeader() ?: return@withContext DeviceResult.Error("Not authenticated")
            val request = CreateDeviceRequest(deviceName, deviceModel, deviceType)
            val response = AdminApiClient.service.createDevice(authHeader, request)
            if (response.isSuccessful && response.body() != null) {
                // Creation needs both status 200 and a non-null data object, because the result
                // must hold a DeviceData.
                if (response.body()!!.status == 200 && response.body()!!.data != null) {
                    DeviceResult.Success(response.body()!!.data!!)
                } else {
                    DeviceResult.Error(response.body()!!.message ?: "Failed to create device")
                }
            } else {
                DeviceResult.Error(response.message() ?: "Failed to create device")
            }
        } catch (e: Exception) {
            DeviceResult.Error(e.message ?: "Error creating device")
        }
    }

    suspend fun deleteDevice(deviceId: Int): DeviceResult<String?> = withContext(Dispatchers.IO) {
        try {
            val authHeader = authManager.getAuthHeader() ?: return@withContext DeviceResult.Error("Not authenticated")
            val response = AdminApiClient.service.deleteDevice(authHeader, deviceId)
            if (response.isSuccessful && response.body() != null) {
                if (response.body()!!.status == 200) {
                    // Success carries the server's message, which may be null, so the result type
                    // is String?.
                    DeviceResult.Success(response.body()!!.message)
                } else {
                    DeviceResult.Error(response.body()!!.message ?: "Failed to delete device")
                }
            } else {
                DeviceResult.Error(response.message() ?: "Failed to delete device")
            }
        } catch (e: Exception) {
            DeviceResult.Error(e.message ?: "Error deleting device")
        }
    }

    /**
     * Tablet is checked before tv, so a device matching both is reported as tablet, and one
     * matching neither falls back to mobile, the same default as registerDevice.
     */
    fun getDefaultDeviceType(): String {
        return when {
            isTablet() -> "tablet"
            isTv() -> "tv"
            else -> "mobile"
        }
    }

    private fun isTv(): Boolean = false

    private fun isTablet(): Boolean {
        return false
    }
}
