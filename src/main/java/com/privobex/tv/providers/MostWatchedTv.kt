/*
 * Requests the most-watched live TV media through tryFetch, passing the provider's code.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.mostWatchedTv(): List<CinematecaMedia> = tryFetch { apiService.getMostWatchedLiveTv(code) }
