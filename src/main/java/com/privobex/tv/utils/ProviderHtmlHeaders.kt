/*
 * Adds an OkHttp interceptor that rewrites the headers of every request before it goes out.
 */
package com.privobex.tv.utils

import okhttp3.OkHttpClient

/**
 * Makes a provider's HTTP client ask for pages as a desktop browser would, with the site as
 * referrer and origin (none when the base URL is empty).
 */
object ProviderHtmlHeaders {

    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

    /**
     * Returns the same builder, so the call can sit inside a builder chain.
     */
    fun withHtmlProviderHeaders(builder: OkHttpClient.Builder, baseUrl: String): OkHttpClient.Builder =
        builder.addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", USER_AGENT)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "es-ES,es;q=0.9")
            // User-Agent, Accept and Accept-Language replace any value the request had, and with a
            // base URL so does Origin. A Referer set by the caller is kept; otherwise it becomes
            // the base URL plus a slash.
            if (baseUrl.isNotEmpty()) {
                if (chain.request().header("Referer") == null) request.header("Referer", "$baseUrl/")
                request.header("Origin", baseUrl)
            }
            chain.proceed(request.build())
        }
}
