/*
 * Renders one card of the premium channel row, picked by index from the channel list the class
 * holds. Each call to invoke reads that channel and lays out a fixed-width column with a logo tile
 * above a name plate. A click anywhere on the card passes the channel to the open callback.
 * Whether the gold lock shows is read during composition from premiumUnlocked() and the
 * LocalCatalogPremiumPending composition local.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item content of the premium channel row: a rounded logo tile (with a gold lock while the
 * channel is locked) above a name plate. Clicking the card opens the channel it shows.
 */
internal class PremiumItemContent(
    private val items: List<Channel>,
    private val width: Dp,
    private val open: (Channel) -> Unit,
) {
    /**
     * The index must lie within items, or items[i] throws IndexOutOfBoundsException. Width is
     * applied before padding, so the content is 10.dp narrower than width: a width of 120.dp
     * leaves 110.dp for the tile and the plate.
     */
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        Column(
            Modifier
                .width(width)
                .padding(horizontal = 5.dp, vertical = 5.dp)
                .clickable(onClick = PremiumSectionOpenAction(open, item)),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Logo frame: rounded tile with a 1.dp border.
            val frameShape = RoundedCornerShape(12.dp)
            // The height follows the width through the 1.65 ratio, so a tile 110.dp wide is about
            // 66.7.dp tall. Clipping comes before the background so the fill takes the rounded
            // corners, and the border is drawn on top with the same shape.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.65f)
                    .clip(frameShape)
                    .background(tile)
                    .border(width = 1.dp, color = channelBoxBorder, shape = frameShape),
            ) {
                // matchParentSize sizes the logo to the tile without taking part in the tile's
                // measurement, so the logo cannot change the size set by the ratio.
                UniformChannelLogo(
                    logo = item.logo,
                    channelName = item.name,
                    contentDescription = item.name,
                    modifier = Modifier.matchParentSize(),
                )
                if (item.premium) {
                    // The lock is shown only while the subscription is not unlocked and the
                    // catalog's premium state is not pending.
                    val gateUnlocked = premiumUnlocked() || LocalCatalogPremiumPending.current
                    if (!gateUnlocked) {
                        // The lock is drawn after the logo so it sits on top of it, in the top-end
                        // corner.
                        GoldLock(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(4.dp),
                        )
                    }
                }
            }
            // Name plate below the logo.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(tile)
                    .border(
                        width = 1.dp,
                        color = channelBoxBorder,
                        shape = RoundedCornerShape(9.dp),
                    )
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // One line with an ellipsis keeps every name plate the same height, whatever the
                // length of the name.
                Text(
                    text = item.name,
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
