/*
 * Pairs a server's id and name as a Parcelable value.
 */
package com.privobex.tv.utils

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parceling code from both constructor properties.
 */
@Parcelize
data class MediaServer(val id: String, val name: String) : Parcelable
