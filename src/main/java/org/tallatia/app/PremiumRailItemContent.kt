/*
 * Draws one rail entry as a CompactRelatedCard of the given width, with a click action bound to
 * the channel at index.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.PremiumRailItemContent(
    items: List<Channel>,
    index: Int,
    width: Dp,
    open: (Channel) -> Unit
) {
    val channel = items[index]
    // Keyed on open and channel, so recompositions reuse one lambda.
    val openCard = remember(open, channel) { { open(channel) } }
    CompactRelatedCard(channel, Modifier.width(width), openCard)
}
