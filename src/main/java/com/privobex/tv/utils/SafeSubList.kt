/*
 * Clamps both bounds before calling subList.
 */
package com.privobex.tv.utils

/** Like subList, but indices outside the list are clamped to it, so a short list gives fewer or no items. */
fun <T> List<T>.safeSubList(fromIndex: Int, toIndex: Int): List<T> {
    val from = fromIndex.coerceIn(0, size)
    // The end is never below the start: for a 5-item list, (3, 10) gives items 3 and 4, and (7, 2)
    // gives an empty list.
    return subList(from, toIndex.coerceIn(from, size))
}
