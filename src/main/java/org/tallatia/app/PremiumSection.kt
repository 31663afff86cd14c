/*
 * The Home rows: PremiumSection (a titled row of premium row cards, PremiumItemContent) and
 * QuickWatch (the featured row of channel cards), each with a "See all" action, and SectionTitle,
 * the heading with a channel count that both rows and the watch list use.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PremiumSection(title: String, channels: List<Channel>, open: (Channel) -> Unit, onAll: () -> Unit) {
    Column {
        RowHeader(title, channels.size, onAll)
        LazyRow(contentPadding = PaddingValues(horizontal = 11.dp)) {
            items(
                count = channels.size,
                key = PremiumSectionKey({ it.id }, channels),
                contentType = PremiumSectionContentType(PremiumSectionNullContentType, channels),
            ) { PremiumItemContent(channels, 124.dp, open).invoke(this, it) }
        }
    }
}

@Composable
internal fun QuickWatch(channels: List<Channel>, open: (Channel) -> Unit, onAll: () -> Unit) {
    Column {
        RowHeader("Quick Watch", channels.size, onAll)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                count = channels.size,
                key = PremiumChannelCardsKey({ it.id }, channels),
                contentType = PremiumChannelCardsContentType(PremiumChannelCardsNullContentType, channels),
            ) { PremiumChannelCardContent(channels, it, 156.dp, open) }
        }
    }
}

@Composable
internal fun SectionTitle(title: String, count: String) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(count, Modifier.padding(start = 8.dp, bottom = 2.dp), color = muted, fontSize = 12.sp)
    }
}

@Composable
private fun RowHeader(title: String, count: Int, onAll: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { SectionTitle(title, "$count channels") }
        TextButton(onAll) { Text("See all", color = Orange) }
    }
}
