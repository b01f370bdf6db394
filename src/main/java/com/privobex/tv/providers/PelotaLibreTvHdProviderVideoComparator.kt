/*
 * Orders pairs by their Int first element only, so equal firsts compare as equal.
 */
package com.privobex.tv.providers

import kotlin.Pair
import kotlin.comparisons.compareValues

class PelotaLibreTvHdProviderVideoComparator<T : Pair<Int, *>> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(o1.first, o2.first)
    }
}
