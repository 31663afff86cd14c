/*
 * Passes b before a to compareValues, so a higher id compares as smaller.
 */
package org.tallatia.app

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders channels by id, highest first.
internal class ChannelIdDescending : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int = compareValues(b.id, a.id)
}
