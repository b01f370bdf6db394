/*
 * Closed set of update-check outcomes: Success carries the server's version data, Error carries a
 * message, and Loading carries no data.
 */
package com.privobex.tv.updates

sealed class UpdateResult {
    data class Success(
        val updateAvailable: Boolean,
        val latestVersion: String,
        val currentVersion: String,
        val downloadUrl: String,
        val forceUpdate: Boolean,
        val changelog: String,
        val reviewMode: Boolean = true
    ) : UpdateResult()

    data class Error(val message: String) : UpdateResult()

    object Loading : UpdateResult()
}
