/*
 * Sorts TMDb3.Video items by publishedAt text, ascending, with null dates compared as empty so
 * they come first.
 */
package com.privobex.tv.utils

class MoviePublishedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return kotlin.comparisons.compareValues((a as TMDb3.Video).publishedAt ?: "", (b as TMDb3.Video).publishedAt ?: "")
    }
}
