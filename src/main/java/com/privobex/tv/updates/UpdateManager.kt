/*
 * Asks the admin API whether a newer build exists and turns the reply into an UpdateResult. It
 * also offers intents that open a download link or the Play Store page. checkForUpdates stores the
 * server's review mode in UserPreferences before returning, so code reading that preference
 * afterwards sees the server value.
 */
package com.privobex.tv.updates

import android.content.Context
import android.content.Intent
import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateManager(private val context: Context) {

    companion object {
        private const val CURRENT_VERSION = "1.7.97"
    }

    /**
     * The network call runs on the IO dispatcher, and the server's reply decides whether an update
     * is available. The default sends the built-in version string.
     */
    suspend fun checkForUpdates(currentVersion: String = CURRENT_VERSION): UpdateResult = withContext(Dispatchers.IO) {
        try {
            val service = AdminApiClient.service
            val response = service.getStreamflixVersion(currentVersion)
            
            if (response.isSuccessful && response.body() != null) {
                val versionData = response.body()!!
                
                // An HTTP success alone is not accepted: the status field in the body must also be
                // 200. Otherwise that status number is reported as an Error.
                if (versionData.status == 200) {
                    // Guardar el review_mode en UserPreferences
                    UserPreferences.reviewMode = versionData.review_mode
                    
                    // forceUpdate is true only when force_update equals 1, so any other number
                    // means an optional update.
                    UpdateResult.Success(
                        updateAvailable = versionData.update_available,
                        latestVersion = versionData.latest_version,
                        currentVersion = currentVersion,
                        downloadUrl = versionData.download_url,
                        forceUpdate = versionData.force_update == 1,
                        changelog = versionData.changelog,
                        reviewMode = versionData.review_mode
                    )
                } else {
                    UpdateResult.Error("Failed to check updates: ${versionData.status}")
                }
            } else {
                UpdateResult.Error(response.message() ?: "Failed to check updates")
            }
        } catch (e: Exception) {
            // Any exception thrown during the call, such as a network failure, becomes an Error
            // carrying its message or a fallback text.
            UpdateResult.Error(e.message ?: "Error checking updates")
        }
    }

    /**
     * Compares dotted versions part by part, with non-numeric and missing parts counted as 0. For
     * example, 1.7.97 against 1.8 stops at 7 < 8, so it returns true only for '<'. Equal versions
     * give false for every operator.
     */
    private fun version_compare(version1: String, version2: String, operator: Char): Boolean {
        val v1 = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val v2 = version2.split(".").map { it.toIntOrNull() ?: 0 }
        
        val maxLength = maxOf(v1.size, v2.size)
        
        for (i in 0 until maxLength) {
            val p1 = v1.getOrElse(i) { 0 }
            val p2 = v2.getOrElse(i) { 0 }
            
            if (p1 < p2) return operator == '<'
            if (p1 > p2) return operator == '>'
        }
        
        return false
    }

    fun downloadUpdate(downloadUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = android.net.Uri.parse(downloadUrl)
            }
            // Lets the system choose an app for the URL; if starting it throws, the exception is
            // caught and nothing happens.
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    fun openPlayStore(packageName: String = "com.privobex.tv") {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = android.net.Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            }
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
