/*
 * Runs recentSeriesApiCall through tryFetch, giving recent series as a list of CinematecaMedia.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.seriesHomeFetch(): List<CinematecaMedia> =
    tryFetch { recentSeriesApiCall(this) }
