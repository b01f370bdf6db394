/*
 * Requests the latest movies through tryFetch, passing the provider's code.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.movies(): List<CinematecaMedia> = tryFetch { apiService.getLatestMovies(code) }
