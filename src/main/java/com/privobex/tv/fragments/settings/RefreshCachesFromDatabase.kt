/*
 * Asks the backup manager to refresh caches from the database, then shows a short toast whose
 * message depends on whether that succeeded.
 */
package com.privobex.tv.fragments.settings

import android.widget.Toast

import com.privobex.tv.R

suspend fun SettingsMobileFragment.refreshCachesFromDatabase() {
    val restored = backupRestoreManager.refreshCachesFromDatabase()
    Toast.makeText(
        requireContext(),
        if (restored) R.string.settings_refresh_cache_success else R.string.settings_refresh_cache_error,
        Toast.LENGTH_SHORT,
    ).show()
}
