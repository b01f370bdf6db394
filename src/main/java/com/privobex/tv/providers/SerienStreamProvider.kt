/*
 * The context handed to initialize is not kept itself; only its application context is stored.
 */
package com.privobex.tv.providers

import android.content.Context

/**
 * Only its start is called by this app: initialize keeps the application context for the provider.
 */
object SerienStreamProvider {

    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }
}
