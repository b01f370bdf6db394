/*
 * Runs the phone settings screen. onCreatePreferences inflates the XML, creates the two backup
 * managers and binds each preference key to an action. Document actions go through activity-result
 * launchers whose results run inside launchReporting. Drive actions go through withDriveAccount,
 * which may send the user to sign in first. The provider URL setting only exists when the current
 * provider is a ProviderConfigUrl.
 */
package com.privobex.tv.fragments.settings

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.privobex.tv.R
import com.privobex.tv.backup.BackupRestoreManager
import com.privobex.tv.backup.GoogleDriveBackupManager
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.providers.ProviderConfigUrl
import com.privobex.tv.providers.StreamingCommunityProvider
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings tab: logout, backups to a document or to Google Drive, cache refresh, the provider's
 * URL and "about". The actions themselves are the extension functions beside this file.
 */
class SettingsMobileFragment : PreferenceFragmentCompat() {

    /**
     * Both are created in onCreatePreferences, and the launchers and actions below use them only
     * after that.
     */
    lateinit var backupRestoreManager: BackupRestoreManager
    lateinit var googleDriveBackupManager: GoogleDriveBackupManager

    /** What to do with the account once the Google sign-in or Drive consent screen answers. */
    var pendingDriveAction: ((GoogleSignInAccount) -> Unit)? = null

    /**
     * Launchers are registered as fields, during construction, because the activity-result API
     * requires registration before the fragment starts.
     */
    val drivePermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = pendingDriveAction
        // The action is cleared before use, so a later, unrelated result cannot run it a second
        // time.
        pendingDriveAction = null
        val account = googleDriveBackupManager.handleSignInResultFromIntent(result.data)
        // If sign-in fails, the pending action is dropped rather than retried.
        if (account != null) action?.invoke(account) else toast(getString(R.string.drive_sign_in_failed))
    }

    /**
     * A cancelled picker gives a null uri, and then nothing happens.
     */
    private val backupExportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { launchReporting { runBackupExport(it) } }
    }
    private val backupImportLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { launchReporting { runBackupImport(it) } }
    }
    private val databaseExportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { launchReporting { runDbBackupExport(it) } }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_mobile, rootKey)
        // The managers are built here, before any click listener is bound, because the handlers
        // read them.
        backupRestoreManager = BackupRestoreManager(requireContext())
        googleDriveBackupManager = GoogleDriveBackupManager(requireContext())

        onClick("logout") { lifecycleScope.launch { runLogout() } }
        onClick("backup_export") { backupExportLauncher.launch("cinemateca_backup.json") }
        onClick("backup_import") { backupImportLauncher.launch(arrayOf("application/json")) }
        onClick("database_export") { databaseExportLauncher.launch("${AppDatabase.NAME}.zip") }
        onClick("drive_backup_export") { withDriveAccount(::performDriveBackupExport) }
        onClick("drive_backup_import") { withDriveAccount(::performDriveBackupImport) }
        onClick("refresh_cache") { lifecycleScope.launch { refreshCachesFromDatabase() } }
        onClick("about") { findNavController().navigate(SettingsMobileFragmentDirections.actionSettingsToSettingsAbout()) }

        // The preference must exist in settings_mobile, or !! throws.
        val providerUrl = findPreference<EditTextPreference>("provider_url")!!
        val url = UserPreferences.currentProvider as? ProviderConfigUrl
        if (url == null) {
            // When the current provider has no configurable URL, the preference is removed and its
            // listener is never set. The click bindings above are already in place by then.
            preferenceScreen.removePreference(providerUrl)
            return
        }
        providerUrl.text = UserPreferences.providerUrl
        providerUrl.setOnPreferenceChangeListener { _, value ->
            UserPreferences.providerUrl = value as String
            lifecycleScope.launch {
                refreshSettingsProviderUrl(url)
                // A StreamingCommunityProvider gets rebuildAndRestartFirst; any other provider
                // only has its summary updated.
                if (UserPreferences.currentProvider is StreamingCommunityProvider) rebuildAndRestartFirst() else updateProviderUrlSummary(url)
            }
            // Returning true lets the preference save the new value.
            true
        }
        // The summary is filled once when the screen opens, and again after each change.
        lifecycleScope.launch { updateProviderUrlSummary(url) }
    }

    private fun onClick(key: String, action: () -> Unit) {
        findPreference<Preference>(key)!!.setOnPreferenceClickListener { action(); true }
    }

    /** Runs [action] with the signed-in account that may use Drive, signing in first when there is none. */
    private fun withDriveAccount(action: (GoogleSignInAccount) -> Unit) {
        val account = googleDriveBackupManager.getSignedInAccount()
        // A signed-in account runs the action at once, and the return skips the sign-in.
        if (account != null) return action(account)
        // The action is kept for drivePermissionLauncher's callback, which runs it with the
        // returned account.
        pendingDriveAction = action
        drivePermissionLauncher.launch(googleDriveBackupManager.getDriveSignInIntent())
    }

    fun performDriveBackupExport(account: GoogleSignInAccount) {
        lifecycleScope.launch { runDriveBackupExport(account) }
    }

    fun performDriveBackupImport(account: GoogleSignInAccount) {
        lifecycleScope.launch { runDriveBackupImport(account) }
    }

    fun buildJsonData(): String? = backupRestoreManager.exportUserData()

    suspend fun performBackupExport(uri: Uri) {
        // The JSON is built off the main thread. A null result ends with a toast, and no file is
        // written.
        val json = withContext(Dispatchers.IO) { buildJsonData() } ?: return toast(getString(R.string.backup_data_not_generated))
        write(uri, json.toByteArray())
        toast(getString(R.string.backup_export_success))
    }

    suspend fun performBackupImport(uri: Uri) {
        // A stream that cannot be opened reads as an empty string, which gets the empty-file
        // message.
        val json = withContext(Dispatchers.IO) {
            requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        }
        val message = when {
            json.isBlank() -> R.string.backup_import_empty_file
            // A false result from importUserData gives the error message; any exceptions it throws
            // go up to the caller.
            backupRestoreManager.importUserData(json) -> R.string.backup_import_success
            else -> R.string.backup_import_error
        }
        toast(getString(message))
    }

    suspend fun performDatabaseBackupExport(uri: Uri) {
        // The zip bytes are built on the IO dispatcher before write opens the document.
        write(uri, withContext(Dispatchers.IO) { backupRestoreManager.exportDatabaseZip() })
        toast(getString(R.string.backup_export_success))
    }

    private suspend fun write(uri: Uri, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // A null stream makes !! throw. launchReporting reports that when the call came through
        // it.
        requireContext().contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }

    /** The document actions let their errors through; they end here, told to the user. */
    private fun launchReporting(block: suspend () -> Unit) = lifecycleScope.launch {
        // For example, a failed write shows backup_error with the exception's message.
        try {
            block()
        } catch (e: Exception) {
            toast(getString(R.string.backup_error, e.message))
        }
    }

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
}
