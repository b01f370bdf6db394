/*
 * Measures the cache after a delay and clears its contents when it grows too large.
 */
package com.privobex.tv.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * Keeps the app's cache directory from growing without bound.
 */
object CacheUtils {

    private const val TAG = "CacheUtils"

    /** Above this size the cache is cleared after launch. */
    const val MAX_CACHE_BYTES = 100L * 1024 * 1024

    fun autoClearIfNeeded(context: Context, delayMs: Long) {
        val appContext = context.applicationContext
        // The delay runs on the main looper, but the size walk and the deletion run on a new
        // thread, off the UI.
        Handler(Looper.getMainLooper()).postDelayed({
            Thread {
                val size = sizeOf(appContext.cacheDir)
                if (size > MAX_CACHE_BYTES) {
                    Log.d(TAG, "Cache is $size bytes, clearing")
                    clearAppCache(appContext)
                }
            }.start()
        }, delayMs)
    }

    fun clearAppCache(context: Context) {
        // Deletes what is inside the cache directory but keeps the directory itself; a null
        // listing deletes nothing.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
