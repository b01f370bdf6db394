/*
 * Fetches recommended content through the provider's apiService, passing only its code, returning
 * the raw Retrofit response.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMediaResponse
import retrofit2.Response

internal suspend fun recommendedApiCall(provider: PrivoBexProvider): Response<CinematecaMediaResponse> =
    provider.apiService.getRecommendedContent(provider.code)
