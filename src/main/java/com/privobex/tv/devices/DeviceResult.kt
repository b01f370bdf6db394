/*
 * Device operation outcome: success holding data, an error message, or loading.
 */
package com.privobex.tv.devices

sealed class DeviceResult<out T> {
    data class Success<T>(val data: T) : DeviceResult<T>()
    data class Error<T>(val message: String) : DeviceResult<T>()
    class Loading<T> : DeviceResult<T>()
}
