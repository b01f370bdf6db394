/*
 * Restores user data from a Drive backup by matching each download outcome. Non-blank content is
 * imported on the IO dispatcher. A successful import finishes the current activity and starts
 * MainMobileActivity anew. When Drive asks for consent, performDriveBackupImport is stored as the
 * pending action before the permission intent launches.
 */
package com.privobex.tv.fragments.settings

import android.content.Intent
import android.widget.Toast

import com.privobex.tv.R
import com.privobex.tv.activities.main.MainMobileActivity
import com.privobex.tv.backup.GoogleDriveBackupManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsMobileFragment.runDriveBackupImport(account: GoogleSignInAccount) {
    when (val result = googleDriveBackupManager.downloadBackup(account)) {
        is GoogleDriveBackupManager.DownloadResult.Success -> {
            val raw = result.jsonContent
            // Whitespace-only content gets the same message as NotFound and never reaches
            // importUserData.
            if (raw.isBlank()) {
                Toast.makeText(requireContext(), getString(R.string.backup_import_empty_file), Toast.LENGTH_LONG).show()
                return
            }
            // importUserData's boolean alone picks the success or error branch; no detail about a
            // failure is shown.
            val success = withContext(Dispatchers.IO) { backupRestoreManager.importUserData(raw) }
            if (success) {
                Toast.makeText(requireContext(), getString(R.string.backup_import_success), Toast.LENGTH_LONG).show()
                // The activity is held in a local because finish is called before startActivity.
                // The finished activity still serves as the intent's context and as the one
                // starting it.
                val act = requireActivity()
                act.finish()
                val restart = Intent(act, MainMobileActivity::class.java)
                restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                act.startActivity(restart)
            } else {
                Toast.makeText(requireContext(), getString(R.string.backup_import_error), Toast.LENGTH_LONG).show()
            }
        }
        is GoogleDriveBackupManager.DownloadResult.NeedsAuth -> {
            pendingDriveAction = { acc -> performDriveBackupImport(acc) }
            drivePermissionLauncher.launch(result.authIntent)
        }
        is GoogleDriveBackupManager.DownloadResult.NotFound -> {
            // A missing backup file is shown with the empty-file message rather than as an error.
            Toast.makeText(requireContext(), getString(R.string.backup_import_empty_file), Toast.LENGTH_LONG).show()
        }
        is GoogleDriveBackupManager.DownloadResult.Error -> {
            Toast.makeText(requireContext(), "Error al descargar de Drive: ${result.message}", Toast.LENGTH_LONG).show()
        }
    }
}
