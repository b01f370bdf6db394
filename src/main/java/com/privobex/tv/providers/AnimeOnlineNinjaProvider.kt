/*
 * Stores the application context taken from whatever context init is given, so a passed activity
 * is not kept.
 */
package com.privobex.tv.providers

import android.content.Context

/**
 * Only its start is called by this app: init keeps the application context for the provider.
 */
object AnimeOnlineNinjaProvider {

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
