/*
 * Applies a URL change on the given provider config, then signals a provider change through
 * ProviderChangeNotifier.
 */
package com.privobex.tv.fragments.settings

import com.privobex.tv.providers.ProviderConfigUrl
import com.privobex.tv.utils.ProviderChangeNotifier

suspend fun refreshSettingsProviderUrl(url: ProviderConfigUrl) {
    url.onChangeUrl()
    ProviderChangeNotifier.notifyProviderChanged()
}
