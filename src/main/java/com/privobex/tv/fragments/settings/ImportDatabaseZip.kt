/*
 * Suspends while backupRestoreManager restores the database from zip bytes, returning its result.
 */
package com.privobex.tv.fragments.settings

internal suspend fun SettingsTvFragment.importDatabaseZip(bytes: ByteArray): Boolean {
    return backupRestoreManager.importDatabaseZip(bytes)
}
