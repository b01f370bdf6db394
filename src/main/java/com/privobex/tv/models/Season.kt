/*
 * A season as stored in the seasons table and as a list item; its episodes are not stored, so a
 * row read back has none.
 */
package com.privobex.tv.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.privobex.tv.adapters.AppAdapter

@Entity(tableName = "seasons")
data class Season(
    @PrimaryKey val id: String,
    val number: Int,
    val title: String? = null,
    val poster: String? = null,
    @Ignore val episodes: List<Episode> = emptyList(),
) : AppAdapter.Item {
    /** The stored columns; Room builds rows with it. */
    constructor(id: String, number: Int, title: String?, poster: String?) : this(id, number, title, poster, emptyList())
}
