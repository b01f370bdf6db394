/*
 * Holds an enabled flag, an app_id and a frequency, defaulting to off and a frequency of 3.
 */
package com.privobex.tv.api

data class StartAppConfigResponse(
    val enabled: Boolean = false,
    val app_id: String = "",
    val frequency: Int = 3
)
