/*
 * Sealed, so a when over Success, Error and Loading needs no else branch.
 */
package com.privobex.tv.auth

/**
 * Outcome of an account call: the value on success, or the message to show.
 */
sealed class ResultWrapper<out T> {
    data class Success<out T>(val data: T) : ResultWrapper<T>()
    data class Error(val message: String) : ResultWrapper<Nothing>()
    object Loading : ResultWrapper<Nothing>()
}
