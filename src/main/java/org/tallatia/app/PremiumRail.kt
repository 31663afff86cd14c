/*
 * A row of related channels (PremiumRail) made of small logo-and-name cards (CompactRelatedCard).
 * The flag picks the wider cards.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PremiumRail(channels: List<Channel>, open: (Channel) -> Unit, wide: Boolean) {
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(channels.size, key = PremiumRailItemKey({ it.id }, channels), contentType = PremiumRailItemContentType(PremiumRailItemsNullContentType, channels)) { index ->
            PremiumRailItemContent(channels, index, if (wide) 132.dp else 112.dp, open)
        }
    }
}

@Composable
internal fun CompactRelatedCard(channel: Channel, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(modifier.clip(shape).background(tile).border(1.dp, channelBoxBorder, shape).clickable(onClick = onClick)) {
        UniformChannelLogo(channel.logo, channel.name, channel.name, Modifier.fillMaxWidth().aspectRatio(1.65f), Modifier.fillMaxWidth().padding(6.dp))
        Text(channel.name, Modifier.padding(6.dp), color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
