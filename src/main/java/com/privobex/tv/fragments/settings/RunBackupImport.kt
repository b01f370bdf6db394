/*
 * Suspending entry point that passes the chosen Uri to the fragment's backup import.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri

suspend fun SettingsMobileFragment.runBackupImport(uri: Uri) {
    performBackupImport(uri)
}
