/*
 * Serializable StartApp settings; when fields are absent, it stays disabled with frequency 3.
 */
package com.privobex.tv.ads

import kotlinx.serialization.Serializable

@Serializable
data class StartAppConfig(
    val enabled: Boolean = false,
    val app_id: String = "",
    val frequency: Int = 3
)
