/*
 * Suspending entry point that passes the chosen Uri to the fragment's backup export.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri

suspend fun SettingsMobileFragment.runBackupExport(uri: Uri) {
    performBackupExport(uri)
}
