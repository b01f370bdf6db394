/*
 * Each member reads or writes one key of the file when called, and nothing is cached here. Writes
 * go through core-ktx edit, which applies in the background: a read right after a write sees the
 * new value, but a crash before the flush can lose it.
 */
package com.privobex.tv.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.privobex.tv.providers.Provider

/**
 * The app's settings and flags, kept in one SharedPreferences file. setup must run before any
 * member is read. Some members exist in two forms (a property and a getter or setter function)
 * because the code calls both; the function form carries its own JVM name.
 */
object UserPreferences {

    private const val PREFS_NAME = "user_preferences"

    /**
     * Reading any member before setup throws, because this lateinit is still unset.
     */
    private lateinit var prefs: SharedPreferences

    fun setup(context: Context) {
        // Using the application context keeps no activity alive for the life of this object.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Base URL of the admin API; when set it wins over the one the code passes to AdminApiClient. */
    var adminApiUrl: String?
        get() = prefs.getString("admin_api_url", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit { putString("admin_api_url", value) }

    /** Base URL of the TMDb v3 API; when set it wins over the public one TMDb3 knows. */
    var tmdbApiUrl: String?
        get() = prefs.getString("tmdb_api_url", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit { putString("tmdb_api_url", value) }

    /** Root URL of Google Drive's API; when set it wins over the Drive client library's own. */
    var driveApiUrl: String?
        get() = prefs.getString("drive_api_url", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit { putString("drive_api_url", value) }

    /** The URL the user set for the current provider in the settings (see ProviderConfigUrl). */
    var providerUrl: String?
        get() = prefs.getString("provider_url", null)
        set(value) = prefs.edit { putString("provider_url", value) }

    /** DNS-over-HTTPS endpoint; empty means the system resolver. */
    var dohProviderUrl: String
        get() = prefs.getString("doh_provider_url", "") ?: ""
        set(value) = prefs.edit { putString("doh_provider_url", value) }

    /**
     * Falls back to ThemeManager's default when nothing has been saved.
     */
    var selectedTheme: String
        get() = prefs.getString("selected_theme", ThemeManager.DEFAULT_THEME) ?: ThemeManager.DEFAULT_THEME
        set(value) = prefs.edit { putString("selected_theme", value) }

    /**
     * The property's getter already has the JVM name getSelectedTheme, so this function takes
     * another name to avoid a clash.
     */
    @JvmName("selectedTheme")
    fun getSelectedTheme(): String = selectedTheme

    var guestMode: Boolean
        get() = prefs.getBoolean("guest_mode", false)
        /**
         * The setter is renamed so it does not clash with setGuestMode below on the JVM.
         */
        @JvmName("putGuestMode") set(value) = prefs.edit { putBoolean("guest_mode", value) }

    /**
     * isGuestMode and setGuestMode are other spellings of guestMode; all three use the one key.
     */
    val isGuestMode: Boolean
        get() = guestMode

    fun setGuestMode(value: Boolean) {
        guestMode = value
    }

    var authMandatory: Boolean
        get() = prefs.getBoolean("auth_mandatory", false)
        set(value) = prefs.edit { putBoolean("auth_mandatory", value) }

    val isAuthMandatory: Boolean
        get() = authMandatory

    /**
     * Renamed because of the same clash, here with the getter of authMandatory.
     */
    @JvmName("authMandatory")
    fun getAuthMandatory(): Boolean = authMandatory

    /**
     * Setting null removes the key, since putString with null acts as a remove, and the getter
     * then returns null.
     */
    var adminSettingsCode: String?
        get() = prefs.getString("admin_settings_code", null)
        set(value) = prefs.edit { putString("admin_settings_code", value) }

    /**
     * Renamed because of the same clash, here with the getter of adminSettingsCode.
     */
    @JvmName("adminSettingsCode")
    fun getAdminSettingsCode(): String? = adminSettingsCode

    var reviewMode: Boolean
        get() = prefs.getBoolean("review_mode", false)
        set(value) = prefs.edit { putBoolean("review_mode", value) }

    var immersiveMode: Boolean
        get() = prefs.getBoolean("immersive_mode", false)
        set(value) = prefs.edit { putBoolean("immersive_mode", value) }

    var vpnBlock: Boolean
        get() = prefs.getBoolean("vpn_block", false)
        set(value) = prefs.edit { putBoolean("vpn_block", value) }

    var rootDetection: Boolean
        get() = prefs.getBoolean("root_detection", false)
        set(value) = prefs.edit { putBoolean("root_detection", value) }

    var deviceManagement: Boolean
        get() = prefs.getBoolean("device_management", false)
        set(value) = prefs.edit { putBoolean("device_management", value) }

    /**
     * Defaults to three when never set.
     */
    var maxDevices: Int
        get() = prefs.getInt("max_devices", 3)
        set(value) = prefs.edit { putInt("max_devices", value) }

    /** The provider the user browses, kept by name; null until one is chosen. */
    var currentProvider: Provider?
        get() = prefs.getString("current_provider", null)?.let { name -> Provider.providers.find { it.name == name } }
        set(value) = prefs.edit { putString("current_provider", value?.name) }

    /**
     * Writes update_skipped; this object offers no way to read it back.
     */
    fun setUpdateSkipped(value: Boolean) = prefs.edit { putBoolean("update_skipped", value) }
}
