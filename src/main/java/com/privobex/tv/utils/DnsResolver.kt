/*
 * Holds the resolver the HTTP clients should use, switched by setDnsUrl.
 */
package com.privobex.tv.utils

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Name resolution for the providers' HTTP clients: DNS over HTTPS at the configured URL, or the
 * system resolver when none is set or the URL is not valid.
 */
object DnsResolver {

    private var dnsUrl: String = ""

    var doh: Dns = Dns.SYSTEM
        private set

    fun setDnsUrl(url: String) {
        dnsUrl = url
        val httpUrl = url.toHttpUrlOrNull()
        // An empty or malformed URL parses to null and falls back to the system resolver.
        doh = if (httpUrl == null) {
            Dns.SYSTEM
        } else {
            // The DoH lookups run over a plain new OkHttpClient, which itself resolves through
            // system DNS.
            DnsOverHttps.Builder()
                .client(OkHttpClient())
                .url(httpUrl)
                .build()
        }
    }
}
