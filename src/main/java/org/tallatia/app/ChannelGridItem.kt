/*
 * Renders one grid cell per channel as a full-width PremiumChannelCard. It wraps open, and on the
 * Saved tab also toggle, in actions bound to that channel.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ChannelGridItem(
    private val items: List<Channel>,
    private val tab: String,
    private val toggle: (Channel) -> Unit,
    private val open: (Channel) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]

        // Only the saved tab offers a remove action.
        val rm = if (tab == "Saved") {
            // Remembered per toggle and channel, so recomposition reuses the same action until
            // either changes; other tabs pass null.
            remember(toggle, channel) {
                ToggleChannelAction(toggle, channel)
            }
        } else null

        val modifier = Modifier.fillMaxWidth()
        val open = remember(open, channel) { EmbeddedWatchOpenAction(open, channel) }

        PremiumChannelCard(channel, modifier, open, rm)
    }
}
