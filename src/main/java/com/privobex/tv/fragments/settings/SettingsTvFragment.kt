/*
 * Runs the TV settings screen. onCreatePreferences creates the backup managers and binds five
 * keys. Four of them open document pickers whose results run in launchReporting. The Drive export
 * signs in first when needed, with pendingDriveAction carrying the export across the sign-in
 * screen. Exports end in write, which shows the success toast, and imports end in restore, which
 * picks the result message.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.privobex.tv.R
import com.privobex.tv.backup.BackupRestoreManager
import com.privobex.tv.backup.GoogleDriveBackupManager
import com.privobex.tv.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings screen on TV (the remote's menu key opens it): the user data and the database to a
 * document and back, and the user data to Google Drive. The jobs are the extension functions beside
 * this file.
 */
class SettingsTvFragment : PreferenceFragmentCompat() {

    /**
     * Both are set in onCreatePreferences, before any listener that uses them can fire.
     */
    lateinit var backupRestoreManager: BackupRestoreManager
    lateinit var googleDriveBackupManager: GoogleDriveBackupManager

    /** What to do with the account once the Google sign-in or Drive consent screen answers. */
    var pendingDriveAction: ((GoogleSignInAccount) -> Unit)? = null

    val drivePermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingDriveAction
        // The action is taken and cleared first, so each sign-in result runs at most one pending
        // action.
        pendingDriveAction = null
        val account = googleDriveBackupManager.handleSignInResultFromIntent(result.data)
        // A failed sign-in drops the pending export.
        if (account != null) action?.invoke(account) else toast(getString(R.string.drive_sign_in_failed))
    }

    private val backupExportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let {
            launchReporting {
                // A null JSON ends with its own toast, so write and its success toast are skipped.
                val json = withContext(Dispatchers.IO) { buildUserDataJson() } ?: return@launchReporting toast(getString(R.string.backup_data_not_generated))
                write(it, json.toByteArray())
            }
        }
    }
    /**
     * A blank document becomes null, so restore shows the empty-file message without importing.
     */
    private val backupImportLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { launchReporting { restore(withContext(Dispatchers.IO) { readBackupJson(it) }.ifBlank { null }) { json -> importBackupJson(json) } } }
    }
    /**
     * The database zip is built on the IO dispatcher and then written.
     */
    private val databaseExportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { launchReporting { write(it, withContext(Dispatchers.IO) { buildDatabaseZip() }) } }
    }
    /**
     * The bytes go to restore as read; here only null counts as empty.
     */
    private val databaseImportLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { launchReporting { restore(withContext(Dispatchers.IO) { readDatabaseBytes(it) }) { bytes -> importDatabaseZip(bytes) } } }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_tv, rootKey)
        backupRestoreManager = BackupRestoreManager(requireContext())
        googleDriveBackupManager = GoogleDriveBackupManager(requireContext())

        onClick("backup_export") { backupExportLauncher.launch("cinemateca_backup.json") }
        onClick("backup_import") { backupImportLauncher.launch(arrayOf("application/json")) }
        onClick("database_export") { databaseExportLauncher.launch("${AppDatabase.NAME}.zip") }
        onClick("database_import") { databaseImportLauncher.launch(arrayOf("application/zip")) }
        onClick("drive_backup_export") {
            val account = googleDriveBackupManager.getSignedInAccount()
            // With an account already signed in, the export starts at once and no sign-in screen
            // opens.
            if (account != null) return@onClick performDriveBackupExport(account)
            // The export is kept until drivePermissionLauncher answers with the account.
            pendingDriveAction = ::performDriveBackupExport
            drivePermissionLauncher.launch(googleDriveBackupManager.getDriveSignInIntent())
        }
    }

    private fun onClick(key: String, action: () -> Unit) {
        findPreference<Preference>(key)!!.setOnPreferenceClickListener { action(); true }
    }

    fun performDriveBackupExport(account: GoogleSignInAccount) {
        // This runs in the fragment's lifecycle scope, so it is cancelled with the fragment.
        lifecycleScope.launch { uploadDriveBackup(account) }
    }

    private suspend fun write(uri: Uri, bytes: ByteArray) {
        // A null output stream makes !! throw into launchReporting, so no success toast is shown.
        withContext(Dispatchers.IO) { requireContext().contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
        toast(getString(R.string.backup_export_success))
    }

    /** Restores [data] read from a document, which is missing when the document holds nothing. */
    private suspend fun <T : Any> restore(data: T?, import: suspend (T) -> Boolean) {
        // For example, null data gives the empty-file message without calling import, and a false
        // from import gives the error message.
        val message = when {
            data == null -> R.string.backup_import_empty_file
            import(data) -> R.string.backup_import_success
            else -> R.string.backup_import_error
        }
        toast(getString(message))
    }

    /** The document actions let their errors through; they end here, told to the user. */
    private fun launchReporting(block: suspend () -> Unit) = lifecycleScope.launch {
        // Any exception from a document job, including a failed import, becomes a single
        // backup_error toast with its message.
        try {
            block()
        } catch (e: Exception) {
            toast(getString(R.string.backup_error, e.message))
        }
    }

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
}
