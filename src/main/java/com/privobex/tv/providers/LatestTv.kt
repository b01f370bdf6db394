/*
 * Requests the latest live TV media through tryFetch, passing the provider's code.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.latestTv(): List<CinematecaMedia> = tryFetch { apiService.getLatestLiveTv(code) }
