/*
 * Orders channels by the position of their id string in the recent list, read at each comparison;
 * an id that is not in the list gets indexOf's -1.
 */
package org.tallatia.app

import androidx.compose.runtime.State

import kotlin.comparisons.compareValues

internal class RecentFirstComparator(
    private val recent: State<List<String>>,
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val recentIds = recent.value
        return compareValues(recentIds.indexOf(a.id.toString()), recentIds.indexOf(b.id.toString()))
    }
}
