package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMediaResponse

import retrofit2.Response

/** Respuesta cruda de featured-live-tv. */
internal suspend fun PrivoBexProvider.fetchFeaturedTv(): Response<CinematecaMediaResponse> =
    apiService.getFeaturedLiveTv(code)
