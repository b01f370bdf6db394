/*
 * Runs thisWeekApiCall through tryFetch, giving the result as a list of CinematecaMedia.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.thisWeekHomeFetch(): List<CinematecaMedia> =
    tryFetch { thisWeekApiCall(this) }
