package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMediaResponse
import retrofit2.Response

// Only the code is passed; the second parameter keeps its default value.
internal suspend fun recentSeriesApiCall(provider: PrivoBexProvider): Response<CinematecaMediaResponse> =
    provider.apiService.getRecentSeries(provider.code)
