// Stand-in for Google Play services' Task, as the sign-in stand-in returns it: already complete.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
    /**
     * Throws the stored exception whatever [type] is; the real Task throws it directly only when
     * it is of [type], wraps other exceptions in RuntimeExecutionException, and throws
     * IllegalStateException before completion.
     */
    fun <X : Throwable> getResult(type: Class<X>): T? = exception?.let { throw it } ?: result

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
