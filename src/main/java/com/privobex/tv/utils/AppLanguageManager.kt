/*
 * Forces a Spanish locale on the context it wraps.
 */
package com.privobex.tv.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app speaks Spanish whatever the device language is: wrap gives the base context that locale.
 */
object AppLanguageManager {

    private val appLocale: Locale = Locale("es")

    fun wrap(base: Context): Context {
        // Also sets the process default, so formatting that uses Locale.getDefault follows Spanish
        // too.
        Locale.setDefault(appLocale)
        // A copy, so the base resources' configuration is left unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(appLocale)
        return base.createConfigurationContext(config)
    }
}
