/*
 * Draws the channel at a lazy-list index as a PremiumListItem, passing !tv as its second argument.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class WatchChannelItemContent(
    private val items: List<Channel>,
    private val tv: Boolean,
    private val openChannel: (Channel) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke(
        index: Int
    ) {
        val channel = items[index]
        // Keyed on openChannel and channel, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(openChannel, channel) { { openChannel(channel) } }
        PremiumListItem(channel, !tv, onClick)
    }
}
