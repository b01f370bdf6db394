/*
 * Checks a remotely fetched config for a newer app version, downloads that APK into the cache
 * directory and opens it in the system installer. getAdminUpdate compares the config's
 * latestVersion with the installed versionName and returns an AdminUpdateInfo only when the remote
 * version is higher. downloadApk takes that object, streams the file on the IO dispatcher and
 * keeps it only if its package name and signing certificates match the running app. installApk
 * takes a Uri to such a file and turns file URIs into content URIs before starting the install
 * screen.
 */
package com.privobex.tv.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.privobex.tv.ads.AdsConfigManager
import com.privobex.tv.ads.AdsRemoteConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object InAppUpdater {

    /**
     * Compares dotted version names number by number after stripping any leading non-digit prefix;
     * parts that are missing or have no digits count as 0, so "v1.2" equals "1.2.0" and "1.10" is
     * greater than "1.9".
     */
    private data class Version(val name: String) : Comparable<Version> {
        private fun sanitize(v: String) = v.replaceFirst(Regex("^[^0-9]+"), "")
        override fun compareTo(other: Version): Int {
            val s1 = sanitize(name)
            val s2 = sanitize(other.name)
            val p1 = s1.split(".")
            val p2 = s2.split(".")
            val maxLen = maxOf(p1.size, p2.size)
            for (i in 0 until maxLen) {
                // Digits inside a part are joined together, so "3-beta2" reads as 32; a digit run
                // too long for an Int also yields 0.
                val num1 = p1.getOrNull(i)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
                val num2 = p2.getOrNull(i)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
                if (num1 < num2) return -1
                if (num1 > num2) return 1
            }
            return 0
        }
    }

    data class AdminUpdateInfo(
        val tagName: String,
        val name: String,
        val body: String,
        val downloadUrl: String,
        val forceUpdate: Boolean
    )

    /**
     * Returns null when the config fetch fails, latestVersion is empty, or the remote version is
     * not newer than the installed one.
     */
    suspend fun getAdminUpdate(context: Context): AdminUpdateInfo? {
        val manager = AdsConfigManager(context)
        val config: AdsRemoteConfig = manager.fetchAdsConfig(true) ?: return null
        val update = config.update
        val latestVersion = update.latestVersion
        /**
         * A null versionName becomes "", which compares as all zeros, so any remote version with a
         * nonzero part counts as newer.
         */
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        Log.d("InAppUpdater", "Checking update: current=$installed, latest=$latestVersion")
        if (latestVersion.isNotEmpty()) {
            val remote = Version(latestVersion)
            val current = Version(installed)
            Log.d("InAppUpdater", "Comparing versions: remote=$remote, current=$current")
            if (remote > current) {
                Log.d("InAppUpdater", "Update available!")
                return AdminUpdateInfo(
                    latestVersion,
                    update.update_title,
                    update.releaseNotes,
                    update.download_url,
                    update.force_update
                )
            }
            Log.d("InAppUpdater", "No update needed (remote <= current)")
        }
        return null
    }

    suspend fun downloadApk(context: Context, updateInfo: AdminUpdateInfo): File {
        // Clear old APKs
        context.cacheDir.listFiles()?.filter { it.extension == "apk" }?.forEach { it.delete() }
        
        // Dots in the tag become underscores, so tag "2.1.0" gives update_2_1_0.apk.
        val fileName = "update_${updateInfo.tagName.replace(".", "_")}.apk"
        val file = File(context.cacheDir, fileName)
        
        withContext(Dispatchers.IO) {
            URL(updateInfo.downloadUrl).openStream().use { inputStream ->
                FileOutputStream(file).use { fileOutputStream ->
                    inputStream.copyTo(fileOutputStream)
                }
            }
            // The check runs only after the whole file is written; on a mismatch the file is
            // deleted and an IOException is thrown, so no unverified file is returned.
            if (!isSignedLikeThisApp(context, file)) {
                file.delete()
                throw IOException("Downloaded APK does not match the installed app package or signature")
            }
        }
        return file
    }

    /**
     * Returns false if the archive cannot be parsed, declares another package name, or either side
     * reports no signatures; otherwise both certificate sets, as hex strings, must be non-empty
     * and exactly equal.
     */
    private fun isSignedLikeThisApp(context: Context, file: File): Boolean {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    fun installApk(context: Context, uri: Uri) {
        // A file URI is wrapped by FileProvider under this authority so the installer gets a
        // readable content URI; a URI with no path makes the !! throw.
        val finalUri = if (uri.scheme == "file") {
            FileProvider.getUriForFile(
                context,
                "com.privobex.tv.provider",
                File(uri.path!!)
            )
        } else {
            uri
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // startActivity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            setDataAndType(finalUri, "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }
}
