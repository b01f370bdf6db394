/*
 * Runs popularApiCall through tryFetch, giving the result as a list of CinematecaMedia.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

suspend fun PrivoBexProvider.popularHomeFetch(): List<CinematecaMedia> =
    tryFetch { popularApiCall(this) }
