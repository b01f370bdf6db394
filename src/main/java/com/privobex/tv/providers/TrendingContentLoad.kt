/*
 * Loads trending media by handing the bound fetch reference to the provider's tryFetch.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

class TrendingContentLoad(private val provider: PrivoBexProvider) {
    suspend fun load(): List<CinematecaMedia> {
        return provider.tryFetch(TrendingContentFetch(provider)::fetch)
    }
}
