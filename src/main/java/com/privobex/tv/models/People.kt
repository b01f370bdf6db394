/*
 * A person from a title's cast, with biography details and the titles they appear in.
 */
package com.privobex.tv.models

import com.privobex.tv.adapters.AppAdapter

data class People(
    val id: String,
    val name: String,
    val image: String? = null,
    val biography: String? = null,
    val placeOfBirth: String? = null,
    val birthday: String? = null,
    val deathday: String? = null,
    val filmography: List<Show> = emptyList(),
) : AppAdapter.Item
