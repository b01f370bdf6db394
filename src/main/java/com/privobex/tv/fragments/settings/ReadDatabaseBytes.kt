/*
 * Reads the whole content URI into memory, or null without a stream.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri

internal fun SettingsTvFragment.readDatabaseBytes(uri: Uri): ByteArray? {
    return requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
