/*
 * Exports user data to Google Drive. The JSON is built off the main thread, uploaded with the
 * signed-in account, and each upload outcome ends in a toast or a consent request.
 */
package com.privobex.tv.fragments.settings

import android.widget.Toast

import com.privobex.tv.R
import com.privobex.tv.backup.GoogleDriveBackupManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsMobileFragment.runDriveBackupExport(account: GoogleSignInAccount) {
    // buildJsonData runs on the IO dispatcher. A null result stops the export before any upload is
    // tried.
    val json = withContext(Dispatchers.IO) { buildJsonData() }
    if (json == null) {
        Toast.makeText(requireContext(), getString(R.string.backup_data_not_generated), Toast.LENGTH_LONG).show()
        return
    }
    when (val result = googleDriveBackupManager.uploadBackup(account, json)) {
        is GoogleDriveBackupManager.DriveResult.Success -> {
            Toast.makeText(requireContext(), getString(R.string.backup_export_success), Toast.LENGTH_LONG).show()
        }
        is GoogleDriveBackupManager.DriveResult.NeedsAuth -> {
            // The callback is set before the consent intent launches. It takes an account and
            // passes it to performDriveBackupExport.
            pendingDriveAction = { acc -> performDriveBackupExport(acc) }
            drivePermissionLauncher.launch(result.authIntent)
        }
        is GoogleDriveBackupManager.DriveResult.Error -> {
            Toast.makeText(requireContext(), "Error al subir a Drive: ${result.message}", Toast.LENGTH_LONG).show()
        }
    }
}
