/*
 * Suspending entry point that passes the chosen Uri to the fragment's database backup export.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri

suspend fun SettingsMobileFragment.runDbBackupExport(uri: Uri) {
    performDatabaseBackupExport(uri)
}
