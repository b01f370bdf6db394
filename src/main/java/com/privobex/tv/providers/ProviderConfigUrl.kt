package com.privobex.tv.providers

/**
 * A provider whose URL can be set in the settings ("provider_url", kept in UserPreferences.providerUrl).
 */
interface ProviderConfigUrl {
    /**
     * Takes up the URL set in the settings and returns the URL the provider now reads from; with
     * [readOnly] it only returns that URL.
     */
    suspend fun onChangeUrl(readOnly: Boolean = false): String
}
