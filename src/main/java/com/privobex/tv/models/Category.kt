package com.privobex.tv.models

import com.privobex.tv.adapters.AppAdapter

/**
 * A named row of a provider's home screen.
 */
data class Category(
    val name: String,
    val list: List<AppAdapter.Item>,
) : AppAdapter.Item
