/*
 * Keeps the signed-in session in a private preferences file. saveSession writes the token, user
 * id, user JSON and timing values, and the getters and checks read them back. Authentication needs
 * both token and user id, while expiry is judged separately from login_time and expires_in. logout
 * removes the session keys but keeps the device id, which only clearAllData erases.
 */
package com.privobex.tv.user

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UserSystemManager(private val context: Context) {

    /**
     * All instances share this one file, so a session saved through one is visible to the others.
     */
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences("CineMatecaTv_user", Context.MODE_PRIVATE)

    companion object {
        private const val PREF_TOKEN = "auth_token"
        private const val PREF_USER_ID = "user_id"
        private const val PREF_USER = "user_data"
        private const val PREF_SESSION = "session_data"
        private const val PREF_DEVICE_ID = "device_id"
    }

    /**
     * Verifica se usuário está autenticado
     */
    fun isAuthenticated(): Boolean {
        val token = sharedPrefs.getString(PREF_TOKEN, null)
        val userId = sharedPrefs.getString(PREF_USER_ID, null)
        // Both keys must be non-blank. saveUser sets the id but not the token, so on its own it
        // cannot make this true. Expiry is not checked here.
        return !token.isNullOrBlank() && !userId.isNullOrBlank()
    }

    /**
     * Obtém dados do usuário atual
     */
    fun getCurrentUser(): UserData? {
        // A missing key and unreadable JSON both yield null, so callers cannot tell them apart.
        val userJson = sharedPrefs.getString(PREF_USER, null) ?: return null
        return try {
            Json.decodeFromString<UserData>(userJson)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Obtém token de autenticação
     */
    fun getToken(): String? {
        return sharedPrefs.getString(PREF_TOKEN, null)
    }

    /**
     * Obtém ID do usuário
     */
    fun getUserId(): String? {
        return sharedPrefs.getString(PREF_USER_ID, null)
    }

    /**
     * Obtém o header de autenticação para requisições
     */
    fun getAuthHeader(): String? {
        val token = getToken() ?: return null
        // Example: stored token abc gives Bearer abc.
        return "Bearer $token"
    }

    /**
     * Salva sessão completa (token + user)
     */
    fun saveSession(sessionData: SessionData) {
        // One editor holds every key, and apply() updates memory at once and disk later, so reads
        // in this process see the whole session immediately.
        sharedPrefs.edit().apply {
            putString(PREF_TOKEN, sessionData.token)
            putString(PREF_USER_ID, sessionData.user.id)
            putString(PREF_USER, Json.encodeToString(sessionData.user))
            // These literal keys must match those in logout and isTokenExpired.
            putLong("login_time", sessionData.loginTime)
            putLong("expires_in", sessionData.expiresIn)
            apply()
        }
    }

    /**
     * Salva apenas dados do usuário
     */
    fun saveUser(user: UserData) {
        // Replaces the user and id only; the token and timing values stay as they were.
        sharedPrefs.edit().apply {
            putString(PREF_USER, Json.encodeToString(user))
            putString(PREF_USER_ID, user.id)
            apply()
        }
    }

    /**
     * Salva Device ID
     */
    fun saveDeviceId(deviceId: String) {
        sharedPrefs.edit().putString(PREF_DEVICE_ID, deviceId).apply()
    }

    /**
     * Obtém Device ID
     */
    fun getDeviceId(): String? {
        return sharedPrefs.getString(PREF_DEVICE_ID, null)
    }

    /**
     * Faz logout (limpa dados de autenticação)
     */
    fun logout() {
        sharedPrefs.edit().apply {
            remove(PREF_TOKEN)
            remove(PREF_USER_ID)
            remove(PREF_USER)
            remove("login_time")
            remove("expires_in")
            apply()
        }
    }

    /**
     * Verifica se o token expirou
     */
    fun isTokenExpired(): Boolean {
        val loginTime = sharedPrefs.getLong("login_time", 0)
        val expiresIn = sharedPrefs.getLong("expires_in", 0)

        // Absent values read as 0, so a session never saved or already logged out counts as
        // expired.
        if (loginTime == 0L || expiresIn == 0L) return true

        // Example: loginTime 1000000 ms and expiresIn 3600 give 1000000 + 3600000 = 4600000 ms.
        val expirationTime = loginTime + (expiresIn * 1000) // converter segundos para ms
        // At exactly expirationTime the token is still valid.
        return System.currentTimeMillis() > expirationTime
    }

    /**
     * Limpa todos os dados (incluindo device_id)
     */
    fun clearAllData() {
        // Unlike logout, this also erases the device id.
        sharedPrefs.edit().clear().apply()
    }
}
