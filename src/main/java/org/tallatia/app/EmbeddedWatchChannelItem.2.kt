/*
 * Renders one numbered channel row of the embedded watch list, looked up by index.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.EmbeddedWatchChannelItem(
    index: Int,
    items: List<Channel>,
    openChannel: (Channel) -> Unit,
) {
    val channel = items[index]
    // Keyed on both the callback and the channel, so the action is rebuilt only when either
    // changes.
    val openChannelAction = remember(openChannel, channel) { EmbeddedWatchOpenAction(openChannel, channel) }
    PremiumListItem(channel, showNumber = true, openChannel = openChannelAction)
}
