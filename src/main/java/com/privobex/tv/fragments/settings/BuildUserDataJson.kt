/*
 * Returns user data as JSON from backupRestoreManager, or null when none results.
 */
package com.privobex.tv.fragments.settings

internal fun SettingsTvFragment.buildUserDataJson(): String? {
    return backupRestoreManager.exportUserData()
}
