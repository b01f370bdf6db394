/*
 * A genre with the titles listed under it, shown as a list item.
 */
package com.privobex.tv.models

import com.privobex.tv.adapters.AppAdapter

data class Genre(
    val id: String,
    val name: String,
    val shows: List<Show> = emptyList(),
) : AppAdapter.Item
