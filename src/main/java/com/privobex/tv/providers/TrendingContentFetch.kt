/*
 * Wraps the provider's trending-content request as a suspend function, so it can be passed by
 * reference.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMediaResponse

import retrofit2.Response

class TrendingContentFetch(private val provider: PrivoBexProvider) {
    suspend fun fetch(): Response<CinematecaMediaResponse> = provider.apiService.getTrendingContent(provider.code)
}
