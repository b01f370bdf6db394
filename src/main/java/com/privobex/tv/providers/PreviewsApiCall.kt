/*
 * Fetches preview content through the provider's apiService by its code, returning the raw
 * Retrofit response.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMediaResponse
import retrofit2.Response

internal suspend fun previewsApiCall(provider: PrivoBexProvider): Response<CinematecaMediaResponse> =
    provider.apiService.getPreviewsContent(provider.code)
