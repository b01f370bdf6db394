/*
 * Sets the provider_url preference summary to the value returned by onChangeUrl(true).
 */
package com.privobex.tv.fragments.settings

import androidx.preference.EditTextPreference

import com.privobex.tv.providers.ProviderConfigUrl

suspend fun SettingsMobileFragment.updateProviderUrlSummary(url: ProviderConfigUrl?) {
    val providerUrlPref = findPreference<EditTextPreference>("provider_url")
    // If the preference is missing, Kotlin skips the right side, so a null url throws only when
    // the preference exists.
    providerUrlPref?.summary = url!!.onChangeUrl(true)
}
