/*
 * Uploads a JSON backup of user data to Google Drive and reports the outcome with toasts. The JSON
 * is built off the main thread, and if it is null the user is told and nothing is uploaded. A
 * NeedsAuth result stores a retry in pendingDriveAction before launching the permission intent.
 */
package com.privobex.tv.fragments.settings

import android.widget.Toast
import com.privobex.tv.R
import com.privobex.tv.backup.GoogleDriveBackupManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsTvFragment.uploadDriveBackup(account: GoogleSignInAccount) {
    // Builds on the IO dispatcher, then resumes in the caller's context so the toasts below run
    // there.
    val backupJson = withContext(Dispatchers.IO) {
        buildUserDataJson()
    } ?: run {
        Toast.makeText(requireContext(), getString(R.string.backup_data_not_generated), Toast.LENGTH_LONG).show()
        return
    }
    when (val result = googleDriveBackupManager.uploadBackup(account, backupJson)) {
        is GoogleDriveBackupManager.DriveResult.Success -> {
            Toast.makeText(
                requireContext(),
                getString(R.string.backup_export_success),
                Toast.LENGTH_LONG
            ).show()
        }
        is GoogleDriveBackupManager.DriveResult.NeedsAuth -> {
            // Retry the export once the Drive permission has been granted
            pendingDriveAction = { acct -> performDriveBackupExport(acct) }
            drivePermissionLauncher.launch(result.authIntent)
        }
        is GoogleDriveBackupManager.DriveResult.Error -> {
            Toast.makeText(requireContext(), "Error al subir a Drive: ${result.message}", Toast.LENGTH_LONG).show()
        }
    }
}
