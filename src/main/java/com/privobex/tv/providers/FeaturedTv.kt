/*
 * Requests featured live TV media through tryFetch, passing the provider's code.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.featuredTv(): List<CinematecaMedia> = tryFetch { apiService.getFeaturedLiveTv(code) }
