/*
 * Hands out one Retrofit AdminApiService at a time, built for whichever base URL is in force when
 * it is asked for.
 */
package com.privobex.tv.api

import android.content.Context
import com.privobex.tv.utils.UserPreferences
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's client of its admin API. It can be used before initialize (the app start fetches its
 * settings first) with the code's default URL; a base URL saved in UserPreferences.adminApiUrl wins
 * over the one the code passes. The service is rebuilt when the URL in force changes.
 */
object AdminApiClient {

    private const val DEFAULT_BASE_URL = "https://api.streaming.example/public/"

    private var baseUrl: String = DEFAULT_BASE_URL
    private var builtFor: String? = null
    private var current: AdminApiService? = null

    fun initialize(context: Context, baseUrl: String) {
        UserPreferences.setup(context)
        this.baseUrl = baseUrl
    }

    val service: AdminApiService
        @JvmName("service") get() = getService()

    /** The base URL in force. */
    val url: String get() = UserPreferences.adminApiUrl ?: baseUrl

    /**
     * Synchronized so concurrent callers see current and builtFor change together and never build
     * two services for one URL.
     */
    @Synchronized
    fun getService(): AdminApiService {
        // Read once, so the URL that is compared and the URL that is built for are the same even
        // if the preference changes meanwhile.
        val url = this.url
        val existing = current
        if (existing != null && builtFor == url) return existing
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AdminApiService::class.java)
            .also {
                current = it
                builtFor = url
            }
    }
}
