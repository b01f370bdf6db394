/*
 * Orders media by id from highest to lowest, reading each id as an integer; an id that does not
 * parse counts as 0.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia

import java.util.Comparator

class MediaIdDescendingComparator : Comparator<CinematecaMedia> {
    override fun compare(o1: CinematecaMedia, o2: CinematecaMedia): Int {
        // Sort descending (highest ID first)
        return compareValues(o2.id.toIntOrNull() ?: 0, o1.id.toIntOrNull() ?: 0)
    }
}
