/*
 * Wraps an ad lookup reply whose ad data may be absent.
 */
package com.privobex.tv.api

data class AdsResponse(
    val status: Int,
    val data: AdData?
)
