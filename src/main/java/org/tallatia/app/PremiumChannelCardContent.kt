/*
 * Renders the channel at index as a PremiumChannelCard of fixed width, whose click calls open with
 * that channel.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.PremiumChannelCardContent(
    items: List<Channel>,
    index: Int,
    cardWidth: Dp,
    open: (Channel) -> Unit
) {
    val channel = items[index]
    // Reuses the same lambda until open or channel changes, so the card isn't handed a new
    // callback on every recomposition.
    val openCard = remember(open, channel) { { open(channel) } }
    PremiumChannelCard(channel, Modifier.width(cardWidth), openCard)
}
