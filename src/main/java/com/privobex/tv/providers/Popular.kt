/*
 * Requests popular content through tryFetch, passing the provider's code.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.popular(): List<CinematecaMedia> = tryFetch { apiService.getPopularContent(code) }
