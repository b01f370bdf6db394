/*
 * Suspends while backupRestoreManager imports JSON user data, returning its success flag.
 */
package com.privobex.tv.fragments.settings

internal suspend fun SettingsTvFragment.importBackupJson(jsonData: String): Boolean {
    return backupRestoreManager.importUserData(jsonData)
}
