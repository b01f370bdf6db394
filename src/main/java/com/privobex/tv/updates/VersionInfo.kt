/*
 * Holds a version string, current and update-available flags, and an optional changelog.
 */
package com.privobex.tv.updates

data class VersionInfo(
    val version: String,
    val isCurrent: Boolean,
    val isUpdateAvailable: Boolean,
    val changelog: String = ""
)
