package com.privobex.tv.ads

/**
 * Generic wrapper for the state of a load (Loading, Success, Error).
 */
sealed class AdsResult<out T> {
    data class Success<out T>(val data: T) : AdsResult<T>()
    data class Error<out T>(val message: String) : AdsResult<T>()
    /**
     * Plain class, so two separate Loading instances never compare equal.
     */
    class Loading<out T> : AdsResult<T>()
}
