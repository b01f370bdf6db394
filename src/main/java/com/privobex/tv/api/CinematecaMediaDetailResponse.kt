/*
 * Wraps one media record from the data key beside a status.
 */
package com.privobex.tv.api

import com.google.gson.annotations.SerializedName

data class CinematecaMediaDetailResponse(
    val status: Int? = null,
    @SerializedName("data")
    val data: CinematecaMedia? = null
)
