/*
 * Signs a user in to Google, with or without the Drive app-data scope, and uses that account to
 * store and fetch a single JSON backup file in the hidden app-data folder of their Drive. The
 * caller launches one of the sign-in intents and passes the returned Intent to
 * handleSignInResultFromIntent. If the account lacks DRIVE_SCOPE, the caller asks for it with
 * requestDrivePermissions and then passes the account to uploadBackup or downloadBackup. Those two
 * methods build a fresh Drive client on each call, run the network work on the IO dispatcher, and
 * report the outcome as a sealed result. When a result is NeedsAuth, its intent must be launched
 * and the operation retried.
 */
package com.privobex.tv.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.privobex.tv.utils.UserPreferences
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages backup and restore operations using Google Drive's app-data folder.
 */
class GoogleDriveBackupManager(private val context: Context) {

    private val TAG = "GoogleDriveBackup"

    /**
     * Both upload and download match the backup by this exact name, so changing it orphans backups
     * already stored under the old name.
     */
    private val BACKUP_FILE_NAME = "streamflix_backup.json"
    
    companion object {
        /**
         * Every permission check and permission request in this class uses this scope.
         */
        val DRIVE_SCOPE = Scope("https://www.googleapis.com/auth/drive.appdata")
        val DRIVE_FILE_SCOPE = Scope("https://www.googleapis.com/auth/drive.file")
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  SIGN-IN INTENT
    // ────────────────────────────────────────────────────────────────────────────

    private fun getBasicSignInOptions(): GoogleSignInOptions {
        // Requests email and an ID token but no Drive scope, so an account signed in through these
        // options will fail hasDrivePermissions. The client ID is looked up by resource name at
        // runtime; if the resource is absent, getIdentifier returns 0 and getString throws.
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(context.getString(
                context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
            ))
            .build()
    }

    /**
     * Identical to the basic options except that DRIVE_SCOPE is added, so the consent screen is
     * shown as part of sign-in.
     */
    private fun getDriveSignInOptions(): GoogleSignInOptions {
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(DRIVE_SCOPE)
            .requestIdToken(context.getString(
                context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
            ))
            .build()
    }

    /**
     * Returns a sign-in Intent that can be launched to prompt the user with
     * Google account selection.
     */
    fun getSignInIntent(): Intent {
        // The caller has to launch this intent for a result and hand the returned data to
        // handleSignInResultFromIntent.
        val client = GoogleSignIn.getClient(context, getBasicSignInOptions())
        return client.signInIntent
    }
    
    /**
     * Returns a sign-in Intent with Drive scopes pre-requested.
     * This ensures the user is prompted for Drive access.
     */
    fun getDriveSignInIntent(): Intent {
        val client = GoogleSignIn.getClient(context, getDriveSignInOptions())
        return client.signInIntent
    }
    
    /**
     * Checks if the given account has Drive permissions.
     */
    fun hasDrivePermissions(account: GoogleSignInAccount): Boolean {
        // Returns true only when this account has already granted DRIVE_SCOPE.
        return GoogleSignIn.hasPermissions(account, DRIVE_SCOPE)
    }
    
    /**
     * Requests Drive permissions for an already signed-in account.
     */
    fun requestDrivePermissions(activity: Activity, account: GoogleSignInAccount, requestCode: Int) {
        Log.d(TAG, "Requesting Drive permissions for account: ${account.email}")
        // Opens the consent UI and returns at once. The outcome arrives in the activity's result
        // callback under requestCode, so the caller must check permissions again afterwards.
        GoogleSignIn.requestPermissions(
            activity,
            requestCode,
            account,
            DRIVE_SCOPE
        )
    }

    /**
     * Extracts the signed-in account from the result of the sign-in Activity.
     */
    fun handleSignInResult(task: Task<GoogleSignInAccount>): GoogleSignInAccount? {
        return try {
            // getResult throws ApiException when the sign-in task failed, which moves control to
            // the first catch.
            val account = task.getResult(ApiException::class.java)
            Log.d(TAG, "Google Sign In successful. Email: ${account?.email}, Account: ${account?.account?.name}, HasDriveScope: ${account?.let { GoogleSignIn.hasPermissions(it, DRIVE_SCOPE) }}")
            // An account without an Android Account is rejected here because getDriveService
            // cannot build a credential without one.
            if (account?.account == null) {
                Log.e(TAG, "Google Sign In returned account but account.account is null.")
                null
            } else {
                account
            }
        } catch (e: ApiException) {
            Log.e(TAG, "Google Sign In failed with status code: ${e.statusCode}, message: ${e.message}", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Google Sign In failed: ${e.javaClass.simpleName}: ${e.message}", e)
            null
        }
    }
    
    /**
     * Handles sign-in result from an Intent (e.g., from onActivityResult).
     */
    fun handleSignInResultFromIntent(data: Intent?): GoogleSignInAccount? {
        if (data == null) {
            Log.w(TAG, "Sign-in result intent is null")
            return null
        }
        // Reads the sign-in outcome from the result Intent and reuses the same validation as the
        // Task-based overload.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        return handleSignInResult(task)
    }

    /**
     * Returns the currently signed-in account, or null.
     */
    fun getLastSignedInAccount(): GoogleSignInAccount? {
        return GoogleSignIn.getLastSignedInAccount(context)
    }
    
    /**
     * Returns the currently signed-in account with Drive permissions, or null.
     */
    fun getSignedInAccount(): GoogleSignInAccount? {
        // Unlike getLastSignedInAccount, this returns null for an account that is signed in but
        // lacks DRIVE_SCOPE, so null here does not mean the user is signed out.
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account != null) {
            if (GoogleSignIn.hasPermissions(account, DRIVE_SCOPE)) {
                return account
            }
            Log.d(TAG, "Account ${account.email} is signed in but doesn't have Drive permissions")
        }
        return null
    }

    /**
     * Signs out the current Google account from this app.
     */
    fun signOut(onComplete: () -> Unit) {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .build()
        val client = GoogleSignIn.getClient(context, signInOptions)
        // addOnCompleteListener runs on both success and failure, so onComplete is called
        // whichever way sign-out ends.
        client.signOut().addOnCompleteListener { onComplete() }
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  DRIVE SERVICE BUILDER
    // ────────────────────────────────────────────────────────────────────────────

    private fun getDriveService(account: GoogleSignInAccount): Drive {
        // When called from upload or download, this exception is caught by their generic catch and
        // returned as an Error result.
        val androidAccount = account.account
            ?: throw IllegalStateException(
                "GoogleSignInAccount.account is null. Cannot create Drive service."
            )

        // The token is fetched lazily when a request executes. If the user must first consent, the
        // failure surfaces at execute() as UserRecoverableAuthIOException.
        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            listOf("https://www.googleapis.com/auth/drive.appdata")
        )
        credential.selectedAccount = androidAccount

        Log.d(TAG, "Creating Drive service for account: ${androidAccount.name}")
        // The root URL is replaced only when UserPreferences.driveApiUrl is non-null; otherwise
        // the library default endpoint is used.
        return Drive.Builder(
            NetHttpTransport(),
            GsonFactory.getDefaultInstance(),
            credential
        )
            .setApplicationName("PrivoBex")
            .apply { UserPreferences.driveApiUrl?.let { setRootUrl(it) } }
            .build()
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  UPLOAD
    // ────────────────────────────────────────────────────────────────────────────

    sealed class DriveResult {
        /**
         * The message defaults to empty, so a bare Success() is valid.
         */
        data class Success(val message: String = "") : DriveResult()
        data class Error(val message: String) : DriveResult()
        /** Drive access needs explicit user authorization (consent dialog). */
        data class NeedsAuth(val authIntent: Intent) : DriveResult()
    }

    /**
     * Uploads (or overwrites) the backup JSON file to the user's Google Drive
     * app-data folder.
     */
    suspend fun uploadBackup(account: GoogleSignInAccount, jsonContent: String): DriveResult =
        withContext(Dispatchers.IO) {
            try {
                val drive = getDriveService(account)

                // Check if a backup file already exists
                val existingFiles = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("name = '$BACKUP_FILE_NAME'")
                    .setFields("files(id, name)")
                    .execute()

                // If several files share the name, only the first one listed is updated and the
                // rest are left alone. A null file list is treated the same as no match.
                val existingFile = existingFiles.files?.firstOrNull()

                // This metadata is used only on create. The update call passes null metadata,
                // which leaves the existing name and parent unchanged.
                val fileMetadata = File().apply {
                    name = BACKUP_FILE_NAME
                    parents = listOf("appDataFolder")
                }

                // fromString encodes the JSON as UTF-8, which matches the UTF-8 decoding in
                // downloadBackup.
                val mediaContent = ByteArrayContent.fromString("application/json", jsonContent)

                if (existingFile != null) {
                    // Update existing file
                    Log.d(TAG, "Updating existing backup file in Google Drive: ${existingFile.id}")
                    // Overwrites the content in place, so the file keeps its id.
                    drive.files().update(existingFile.id, null, mediaContent).execute()
                } else {
                    // Create new file
                    Log.d(TAG, "Creating new backup file in Google Drive")
                    // The appDataFolder parent in fileMetadata is what places the new file in the
                    // hidden app-data space.
                    drive.files().create(fileMetadata, mediaContent).execute()
                }

                Log.d(TAG, "Upload completed successfully")
                DriveResult.Success("Backup uploaded successfully")
            } catch (e: UserRecoverableAuthIOException) {
                // Drive API needs explicit user authorization. The intent
                // opens a consent dialog.
                Log.w(TAG, "User authorization required for Drive access", e)
                // The caller should launch this consent intent and call uploadBackup again once
                // the user agrees.
                DriveResult.NeedsAuth(e.intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error uploading to Google Drive: ${e.javaClass.simpleName}: ${e.message}", e)
                // Network, quota and missing-account failures all arrive here; the fallback text
                // is used only when the exception carries no message.
                DriveResult.Error(e.message ?: "Error desconocido al subir backup")
            }
        }

    // ────────────────────────────────────────────────────────────────────────────
    //  DOWNLOAD
    // ────────────────────────────────────────────────────────────────────────────

    sealed class DownloadResult {
        data class Success(val jsonContent: String) : DownloadResult()
        data class Error(val message: String) : DownloadResult()
        data class NeedsAuth(val authIntent: Intent) : DownloadResult()
        /**
         * NotFound is kept separate from Error so the caller can tell "no backup yet" apart from a
         * failure.
         */
        object NotFound : DownloadResult()
    }

    /**
     * Downloads the backup JSON from Google Drive app-data folder.
     */
    suspend fun downloadBackup(account: GoogleSignInAccount): DownloadResult =
        withContext(Dispatchers.IO) {
            try {
                val drive = getDriveService(account)

                val existingFiles = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("name = '$BACKUP_FILE_NAME'")
                    .setFields("files(id, name)")
                    .execute()

                // The query matches uploadBackup's, so the same first match is read back.
                // Returning NotFound leaves the lambda early and skips the download.
                val existingFile = existingFiles.files?.firstOrNull()
                    ?: return@withContext DownloadResult.NotFound.also {
                        Log.w(TAG, "No backup file found in Google Drive")
                    }

                Log.d(TAG, "Downloading backup file from Google Drive: ${existingFile.id}")

                val outputStream = ByteArrayOutputStream()
                // Fetches the file's media content rather than its metadata, and buffers the whole
                // file in memory.
                drive.files().get(existingFile.id).executeMediaAndDownloadTo(outputStream)
                // Decoded as UTF-8, matching how uploadBackup encoded the content.
                val jsonContent = String(outputStream.toByteArray(), Charsets.UTF_8)

                Log.d(TAG, "Download completed successfully, size: ${jsonContent.length} bytes")
                DownloadResult.Success(jsonContent)
            } catch (e: UserRecoverableAuthIOException) {
                // Drive API needs explicit user authorization.
                Log.w(TAG, "User authorization required for Drive access", e)
                // As with upload, the caller launches this intent and then retries downloadBackup.
                DownloadResult.NeedsAuth(e.intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading from Google Drive: ${e.javaClass.simpleName}: ${e.message}", e)
                // A missing Android Account also ends up here, as an IllegalStateException thrown
                // from getDriveService.
                DownloadResult.Error(e.message ?: "Error desconocido al descargar backup")
            }
        }
}
