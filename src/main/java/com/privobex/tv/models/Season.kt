package com.privobex.tv.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "seasons")
data class Season(
    @PrimaryKey val id: String,
    val number: Int,
    val title: String? = null,
    val poster: String? = null,
    @Ignore val episodes: List<Episode> = emptyList(),
) {
    /** The stored columns; Room builds rows with it. */
    constructor(id: String, number: Int, title: String?, poster: String?) : this(id, number, title, poster, emptyList())
}
