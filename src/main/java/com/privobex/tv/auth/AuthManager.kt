/*
 * Signs users in, registers them, requests and completes password resets, and signs them out
 * against AdminApiClient.service, running each network call on Dispatchers.IO and wrapping every
 * outcome in ResultWrapper. Login and register follow the same sequence: store a session with a
 * placeholder user, fetch the real profile and store it over the placeholder, reject inactive
 * accounts, and register the device when UserPreferences.deviceManagement is on. Session state is
 * kept by userSystemManager, and any rejection after the session is saved calls its logout before
 * returning an Error. Exceptions are caught and turned into Error results rather than thrown to
 * the caller.
 */
package com.privobex.tv.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.api.UserProfileData
import com.privobex.tv.user.SessionData
import com.privobex.tv.user.UserData
import com.privobex.tv.user.UserSystemManager
import com.privobex.tv.utils.UserPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manager de Autenticación que delega la sesión en UserSystemManager
 */
class AuthManager(private val context: Context) {

    /**
     * Only the token type is read from this store, and nothing in this class writes to it.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("CineMatecaTv_auth", Context.MODE_PRIVATE)

    /**
     * Owns the stored session that the delegating methods below read and that login, register and
     * logout write.
     */
    private val userSystemManager = UserSystemManager(context)

    // Auth variables delegadas a UserSystemManager
    fun isAuthenticated(): Boolean = userSystemManager.isAuthenticated()

    fun isTokenExpired(): Boolean = userSystemManager.isTokenExpired()

    fun getToken(): String? = userSystemManager.getToken()

    /**
     * Builds the Authorization value from the stored token, or returns null when there is no
     * token. With token "abc" and no stored type, the result is "Bearer abc".
     */
    fun getAuthHeader(): String? {
        val token = getToken()
        return if (token != null) {
            val type = sharedPreferences.getString(TOKEN_TYPE_KEY, "Bearer")
            "$type $token"
        } else {
            null
        }
    }

    /**
     * A non-2xx reply, a missing body or a missing access_token stops the call before any session
     * is stored. Once a session is saved, a failed later check calls userSystemManager.logout
     * before returning Error.
     */
    suspend fun login(username: String, password: String): ResultWrapper<String> = withContext(Dispatchers.IO) {
        try {
            val api = AdminApiClient.service
            Log.d("AuthManager", "Attempting login for: $username")
            
            val response = api.login(username, password)
            
            if (!response.isSuccessful || response.body() == null) {
                val errorBody = response.errorBody()?.string()
                Log.e("AuthManager", "Login failed: ${response.code()} - $errorBody")
                return@withContext ResultWrapper.Error("Login failed (Code: ${response.code()})")
            }

            val login = response.body()!!
            Log.d("AuthManager", "Login successful, token received")

            // run is used so the return@withContext can leave the whole coroutine block when the
            // token is absent.
            val accessToken = login.access_token ?: run {
                Log.e("AuthManager", "Login response missing access_token")
                return@withContext ResultWrapper.Error(login.message ?: "Login response missing token")
            }
            // A reply without expires_in gives 3600, stored as 3600L in the session.
            val expiresIn = login.expires_in ?: 3600

            // Placeholder user; id "0" and name "User" stay only if the profile fetch below fails.
            val userData = UserData(
                id = "0",
                name = "User",
                email = username,
                subscription = "free"
            )

            val sessionData = SessionData(
                token = accessToken,
                expiresIn = expiresIn.toLong(),
                user = userData,
                loginTime = System.currentTimeMillis()
            )

            // Saving first means getToken and getAuthHeader already return the new token for the
            // profile fetch and device steps that follow.
            userSystemManager.saveSession(sessionData)

            // A null profile, from a failed fetch or an exception, skips the active-status check.
            // In the device check it makes the device count as unregistered.
            val profile = fetchAndStoreUserProfile(accessToken, expiresIn)

            // CHECK ACTIVE STATUS
            if (profile != null && profile.active != 1) {
                Log.w("AuthManager", "Account is banned: ${profile.email}")
                userSystemManager.logout()
                return@withContext ResultWrapper.Error("Su cuenta ha sido suspendida.")
            }

            // CHECK DEVICE MANAGEMENT
            if (com.privobex.tv.utils.UserPreferences.deviceManagement) {
                val deviceManager = com.privobex.tv.devices.DeviceManager(this@AuthManager)
                val currentMac = com.privobex.tv.utils.NetworkUtils.getMacAdress(context)
                // The device counts as registered only if one of the profile's devices has a
                // device_id equal to this device's MAC address.
                val isDeviceRegistered = profile?.devices?.any { it.device_id == currentMac } ?: false
                
                if (!isDeviceRegistered) {
                    val deviceName = android.os.Build.MODEL ?: "Unknown Device"
                    val deviceType = deviceManager.getDefaultDeviceType()
                    
                    // Build.MODEL is passed as both of the first two arguments.
                    val regResult = deviceManager.registerDevice(deviceName, deviceName, deviceType)
                    if (regResult is com.privobex.tv.devices.DeviceResult.Error) {
                        Log.e("AuthManager", "Device registration failed: ${regResult.message}")
                        userSystemManager.logout()
                        return@withContext ResultWrapper.Error(regResult.message)
                    }
                }
            }

            ResultWrapper.Success("Login successful")
        } catch (e: Exception) {
            ResultWrapper.Error(e.message ?: "Login error")
        }
    }

    /**
     * Same sequence as login, except the placeholder user takes the given name and email. When
     * device management is on, the device is registered without first checking the profile's
     * device list.
     */
    suspend fun register(name: String, email: String, password: String): ResultWrapper<String> = withContext(Dispatchers.IO) {
        try {
            val api = AdminApiClient.service
            val response = api.register(name, email, password)

            // Here the HTTP status message becomes the error, unlike login, which logs the error
            // body.
            if (!response.isSuccessful || response.body() == null) {
                return@withContext ResultWrapper.Error(response.message() ?: "Registration failed")
            }

            val registration = response.body()!!
            
            if (registration.access_token == null) {
                return@withContext ResultWrapper.Error(registration.message ?: "Registration failed")
            }

            val accessToken = registration.access_token!!
            val expiresIn = registration.expires_in ?: 3600

            val userData = UserData(
                id = "0",
                name = name,
                email = email,
                subscription = "free"
            )

            val sessionData = SessionData(
                token = accessToken,
                expiresIn = expiresIn.toLong(),
                user = userData,
                loginTime = System.currentTimeMillis()
            )

            // Stored before the profile fetch for the same reason as in login.
            userSystemManager.saveSession(sessionData)

            val profile = fetchAndStoreUserProfile(accessToken, expiresIn)

            // CHECK ACTIVE STATUS
            if (profile != null && profile.active != 1) {
                Log.w("AuthManager", "Account is banned after registration: ${profile.email}")
                userSystemManager.logout()
                return@withContext ResultWrapper.Error("Su cuenta ha sido suspendida.")
            }

            // CHECK DEVICE REGISTRATION
            if (com.privobex.tv.utils.UserPreferences.deviceManagement) {
                val deviceManager = com.privobex.tv.devices.DeviceManager(this@AuthManager)
                val deviceName = android.os.Build.MODEL ?: "Unknown Device"
                val deviceType = deviceManager.getDefaultDeviceType()
                
                val regResult = deviceManager.registerDevice(deviceName, deviceName, deviceType)
                if (regResult is com.privobex.tv.devices.DeviceResult.Error) {
                    userSystemManager.logout()
                    return@withContext ResultWrapper.Error(regResult.message)
                }
            }

            ResultWrapper.Success("Registration successful")
        } catch (e: Exception) {
            ResultWrapper.Error(e.message ?: "Registration error")
        }
    }

    /**
     * Turns any non-2xx reply into "<message> (Code: n)". A body {"message":"No user"} with code
     * 404 gives "No user (Code: 404)" because optString falls back to "message" when "error" is
     * absent.
     */
    suspend fun forgetPassword(email: String): ResultWrapper<String> = withContext(Dispatchers.IO) {
        try {
            val api = AdminApiClient.service
            Log.d("AuthManager", "[1/3] Initiating password reset for: $email")
            
            val response = api.forgetPassword(email)

            Log.d("AuthManager", "[2/3] Forget password response - Code: ${response.code()}, Success: ${response.isSuccessful}")

            if (response.isSuccessful) {
                val responseBody = response.body()
                val message = responseBody?.message ?: "Password reset email sent"
                Log.d("AuthManager", "[3/3] \u00e2\u0153\u2026 Success: $message")
                ResultWrapper.Success(message)
            } else {
                // Reading the error body may throw. Falling back to "{}" lets the JSON step yield
                // "Unknown error".
                val errorBodyString = try {
                    response.errorBody()?.string() ?: "{}"
                } catch (e: Exception) {
                    "{}"
                }
                val errorMessage = try {
                    val errorJson = org.json.JSONObject(errorBodyString)
                    errorJson.optString("error", errorJson.optString("message", "Unknown error"))
                } catch (e: Exception) {
                    // Si viene un HTML o un error raro, lo manejamos
                    if (errorBodyString.contains("<!DOCTYPE html>", true) || errorBodyString.contains("<html>", true)) {
                        "Server Error (500)"
                    } else {
                        // A body that is neither JSON nor HTML is passed on as it stands. The HTML
                        // branch always says 500, while the real code is still appended below.
                        errorBodyString.ifBlank { "Unknown error" }
                    }
                }
                val fullMessage = "$errorMessage (Code: ${response.code()})"
                Log.e("AuthManager", "[3/3] \u00e2\u009d\u0152 Forget password failed: $fullMessage")
                ResultWrapper.Error(fullMessage)
            }
        } catch (e: Exception) {
            Log.e("AuthManager", "[ERROR] Exception during password reset: ${e.message}", e)
            ResultWrapper.Error(e.message ?: "Forget password error")
        }
    }

    /**
     * The same password is sent for both of the last two arguments of api.resetPassword.
     */
    suspend fun resetPassword(email: String, token: String, password: String): ResultWrapper<String> = withContext(Dispatchers.IO) {
        try {
            val api = AdminApiClient.service
            Log.d("AuthManager", "Resetting password for: $email")
            
            val response = api.resetPassword(email, token, password, password)

            if (response.isSuccessful) {
                val responseBody = response.body()
                val message = responseBody?.message ?: "Contrase\u00c3\u00b1a actualizada correctamente"
                ResultWrapper.Success(message)
            } else {
                // Unlike forgetPassword, only a non-JSON body gets the response code added to its
                // message.
                val errorBodyString = response.errorBody()?.string() ?: "{}"
                val errorMessage = try {
                    val errorJson = org.json.JSONObject(errorBodyString)
                    errorJson.optString("error", errorJson.optString("message", "Error al restablecer contrase\u00c3\u00b1a"))
                } catch (e: Exception) {
                    "Error al restablecer contrase\u00c3\u00b1a (Code: ${response.code()})"
                }
                ResultWrapper.Error(errorMessage)
            }
        } catch (e: Exception) {
            ResultWrapper.Error(e.message ?: "Error de conexi\u00c3\u00b3n")
        }
    }

    /**
     * The server call is attempted only when a token exists, and its response is not checked.
     * Local state is cleared and guestMode reset on both the success and the exception path, so
     * the user always ends up signed out locally.
     */
    suspend fun logout(): ResultWrapper<String> = withContext(Dispatchers.IO) {
        try {
            val authHeader = getAuthHeader()

            if (authHeader != null) {
                val api = AdminApiClient.service
                api.logout(authHeader)
            }

            userSystemManager.logout()
            UserPreferences.guestMode = false
            ResultWrapper.Success("Logout successful")
        } catch (e: Exception) {
            userSystemManager.logout()
            UserPreferences.guestMode = false
            ResultWrapper.Error(e.message ?: "Logout error")
        }
    }

    /**
     * Tries getAuthenticatedUser first, then getProfile, whose body carries the profile in data.
     * The first profile found is stored over the current session and returned. Returns null when
     * neither call yields a profile or an exception occurs, and never throws.
     */
    private suspend fun fetchAndStoreUserProfile(accessToken: String, expiresIn: Int): UserProfileData? {
        return try {
            val api = AdminApiClient.service
            // Always uses the Bearer scheme here, independent of the stored token type that
            // getAuthHeader reads.
            val authHeader = "Bearer $accessToken"

            val authUserResponse = api.getAuthenticatedUser(authHeader)

            if (authUserResponse.isSuccessful && authUserResponse.body() != null) {
                val profileData = authUserResponse.body()!!
                storeProfileData(accessToken, expiresIn, profileData)
                return profileData
            }

            val profileResponse = api.getProfile(authHeader)

            if (profileResponse.isSuccessful && profileResponse.body() != null) {
                val profile = profileResponse.body()?.data
                if (profile != null) {
                    storeProfileData(accessToken, expiresIn, profile)
                    return profile
                }
            }

            null
        } catch (e: Exception) {
            Log.e("AuthManager", "Error fetching profile: ${e.message}")
            null
        }
    }

    /**
     * Replaces the placeholder session with real user fields. premuim equal to 1 maps to
     * "premium"; any other value, including null, maps to "free". A missing active defaults to 1
     * and a missing verified to 0.
     */
    private fun storeProfileData(accessToken: String, expiresIn: Int, profileData: UserProfileData) {
        val userData = UserData(
            id = profileData.id.toString(),
            name = profileData.name ?: "User",
            email = profileData.email ?: "",
            avatar = profileData.avatar,
            subscription = if (profileData.premuim == 1) "premium" else "free",
            active = profileData.active ?: 1,
            verified = profileData.verified ?: 0,
            createdAt = profileData.created_at
        )

        // loginTime is reset to now, so the expiry window restarts at profile storage rather than
        // at the login reply.
        val sessionData = SessionData(
            token = accessToken,
            tokenType = "Bearer",
            expiresIn = expiresIn.toLong(),
            user = userData,
            loginTime = System.currentTimeMillis()
        )

        userSystemManager.saveSession(sessionData)
        Log.d("AuthManager", "Profile stored for: ${userData.name}")
    }

    companion object {
        private const val TOKEN_KEY = "auth_token"
        private const val TOKEN_TYPE_KEY = "token_type"
    }
}
