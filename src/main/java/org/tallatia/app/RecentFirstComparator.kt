/*
 * Orders channels by the position of their id string in the recent list, read at each comparison;
 * an id that is not in the list sorts after every recent one.
 */
package org.tallatia.app

import androidx.compose.runtime.State

import kotlin.comparisons.compareValues

internal class RecentFirstComparator(
    private val recent: State<List<String>>,
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val recentIds = recent.value
        val rankA = recentIds.indexOf(a.id.toString()).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val rankB = recentIds.indexOf(b.id.toString()).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(rankA, rankB)
    }
}
