/*
 * Reads the text behind a content URI as UTF-8. Lines are appended without separators, so line
 * breaks are dropped, and a null stream gives an empty string.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri
import kotlin.text.Charsets

internal fun SettingsTvFragment.readBackupJson(uri: Uri): String {
    return buildString {
        requireContext().contentResolver.openInputStream(uri)?.use { inputStream ->
            inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                append(line)
            }
        }
    }
}
