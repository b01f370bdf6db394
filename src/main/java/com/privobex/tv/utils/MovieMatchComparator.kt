/*
 * Sorts Pair items by their Int second value, largest first, because the arguments are swapped.
 */
package com.privobex.tv.utils

import kotlin.Pair

class MovieMatchComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return kotlin.comparisons.compareValues((b as Pair<*, Int>).second, (a as Pair<*, Int>).second)
    }
}
