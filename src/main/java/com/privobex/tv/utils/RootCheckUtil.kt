/*
 * Checks the build's tags and probes a fixed list of paths for an su file.
 */
package com.privobex.tv.utils

import android.os.Build
import java.io.File

/**
 * Tells whether the device is rooted: a test-keys build or an su binary in the usual places.
 */
object RootCheckUtil {

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    )

    /**
     * A null TAGS counts as no test-keys, and any one existing path is enough.
     */
    fun isDeviceRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
