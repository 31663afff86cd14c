/*
 * Renders one lazy-list row for a channel played in an embedded player: a logo, the name, a status
 * line, a report button and a favourite toggle. The failed, loading, index and report states
 * belong to the caller. Reading failed, loading and index inside Content means that a change to
 * any of them redraws the row. The report button writes a new target into report, and whoever
 * observes that state reacts to it. EmbeddedWatchListItem is a numbered row of the embedded
 * watch list that opens its channel through EmbeddedWatchOpenAction.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmbeddedWatchChannelItem(
    private val channel: Channel,
    private val source: StreamSource,
    private val favourite: Boolean,
    private val toggle: () -> Unit,
    private val failed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val index: MutableIntState,
    private val report: MutableState<StreamReportTarget?>
) {

    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(panel, RoundedCornerShape(12.dp))
                .border(1.dp, line, RoundedCornerShape(12.dp))
                .padding(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UniformChannelLogo(channel.logo, channel.name, channel.name, Modifier.size(48.dp, 38.dp), Modifier.fillMaxSize().padding(4.dp))
            // The weight(1f) column takes whatever width is left between the fixed 48dp logo and
            // the buttons. A long name is therefore cut off with an ellipsis instead of pushing
            // the buttons out of the row.
            Column(Modifier.weight(1f).padding(horizontal = 5.dp)) {
                Text(channel.name, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    when {
                        // The failed state is checked before loading. A stream that failed while
                        // loading is still true therefore shows "Unavailable", not "Opening
                        // player…".
                        failed.value -> "Unavailable"
                        loading.value -> "Opening player…"
                        else -> "Embedded player"
                    },
                    color = muted,
                    fontSize = 11.sp
                )
            }
            // The click lambda is remembered for each channel and source pair, so it keeps the
            // same identity across recompositions. It reads index.intValue only when it is
            // clicked. If the index moves from 0 to 2 after the lambda is remembered, the report
            // still names source 3.
            ReportIssueButton(
                true,
                remember(channel, source) {
                    {
                        // Source numbers shown to the user are 1-based
                        report.value = StreamReportTarget(
                            channel.id,
                            channel.name,
                            source.name,
                            index.intValue + 1,
                            "iframe",
                            ""
                        )
                    }
                }
            )
            // The favourite flag is a plain Boolean fixed when the item is built. After toggle
            // runs, the heart only changes if the caller builds the item again with the new value.
            FavouriteButton(favourite, true, toggle)
        }
    }
}

/** Renders one numbered channel row of the embedded watch list, looked up by index. */
@Composable
internal fun LazyItemScope.EmbeddedWatchListItem(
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

/** Binds one channel to openChannel as a no-argument function, so calling it opens that channel. */
internal class EmbeddedWatchOpenAction(
    private val openChannel: (Channel) -> Unit,
    private val c: Channel
) : () -> Unit {

    override fun invoke() = openChannel(c)
}
