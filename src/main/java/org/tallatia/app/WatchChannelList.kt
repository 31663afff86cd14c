/*
 * The list under the phone's player: the now-playing row (report, save), the channels of the same
 * language and category as a rail, then every other channel as a row that opens it.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WatchChannelList(
    tv: Boolean,
    channel: Channel,
    channels: List<Channel>,
    activeSource: StreamSource,
    favourite: Boolean,
    toggle: () -> Unit,
    playing: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    wantsPlay: MutableState<Boolean>,
    errorText: MutableState<String?>,
    reportIssue: (Channel, StreamSource) -> Unit,
    showControls: () -> Unit,
    openChannel: (Channel) -> Unit,
) {
    val (related, more) = remember(channel, channels) {
        channels.filter { it.id != channel.id }.partition { it.language == channel.language && it.category == channel.category }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
        item("now-playing") {
            ChannelRowItem(tv, channel, activeSource, favourite, toggle, playing, buffering, wantsPlay, errorText, reportIssue, showControls)
        }
        if (related.isNotEmpty()) {
            item("related-title") { with(SectionTitleItem(channel, related)) { Content() } }
            item("related") { with(PremiumRailItem(related, openChannel)) { Content() } }
        }
        item("more-title") { with(MoreChannelsTitleItem(more)) { Content() } }
        items(more.size, key = WatchItemKey({ (it as Channel).id }, more), contentType = WatchItemContentType(WatchItemDefaultContentType, more)) { index ->
            with(WatchChannelItemContent(more, tv, openChannel)) { invoke(index) }
        }
    }
}

/** A channel row of the watch lists: optional number, logo, name, language and category, lock. */
@Composable
internal fun PremiumListItem(channel: Channel, showNumber: Boolean, openChannel: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp)).background(tile)
            .clickable(onClick = openChannel).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showNumber) Text(channel.id.toString().padStart(2, '0'), color = muted, fontSize = 12.sp)
        UniformChannelLogo(channel.logo, channel.name, null, Modifier.size(48.dp, 38.dp).clip(RoundedCornerShape(8.dp)), Modifier.fillMaxSize().padding(4.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${channel.language} · ${channel.category}", color = muted, fontSize = 11.sp, maxLines = 1)
        }
        if (channel.premium) GoldLock(Modifier.size(18.dp))
    }
}
