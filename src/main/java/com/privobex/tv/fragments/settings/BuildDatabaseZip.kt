/*
 * Exports the whole database as zip bytes through backupRestoreManager.
 */
package com.privobex.tv.fragments.settings

internal fun SettingsTvFragment.buildDatabaseZip(): ByteArray {
    return backupRestoreManager.exportDatabaseZip()
}
