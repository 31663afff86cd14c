/*
 * Renders the in-player server picker as a Compose column with a header showing the source count,
 * a scrollable list with one card per StreamSource, an overflow hint and a Close button. The class
 * holds no state of its own. Every MutableState it receives is shared with the player screen, and
 * Content reads only sourceIndex and errorText to decide which card is selected and whether to
 * restart. A card tap runs three steps in order: hide the source menu, pass the whole state set
 * and the tapped index to startWatch when a restart is warranted, then reveal the playback
 * controls. Reading sourceIndex during composition means the highlighted card moves whenever that
 * value changes.
 */
package org.tallatia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * Server picker shown while watching: lists every stream source, switches to
 * the chosen one and offers a close button.
 */
internal class WatchSourcesContent(
    private val scrollState: ScrollState,
    private val closeServers: () -> Unit,
    private val sources: List<StreamSource>,
    private val sourceIndex: MutableIntState,
    private val attempted: MutableState<Set<Int>>,
    private val attempt: MutableIntState,
    private val failure: MutableState<String?>,
    private val autoHttpStatus: MutableState<Int?>,
    private val videoHeight: MutableIntState,
    private val autoQuality: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val sourceMenu: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val wantsPlay: MutableState<Boolean>,
    private val tracks: MutableState<Tracks?>,
    private val position: MutableLongState,
    private val duration: MutableLongState,
    private val seekable: MutableState<Boolean>,
    private val dragging: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
) {
    /**
     * Builds the whole picker on each recomposition, reading the shared states directly so that no
     * copy can drift out of sync with the player screen.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Storage, null, tint = Orange, modifier = Modifier.size(22.dp))
                Text("Select server", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The count comes straight from sources.size, so an empty list shows 0 and renders
                // no cards below.
                Text("${sources.size} sources", color = muted, fontSize = 11.sp)
            }
            HorizontalDivider(color = line)
            // The weight with fill = false lets the list shrink to the height left after the
            // header, hint and Close button, so they stay on screen. A short list keeps its
            // natural height instead of stretching.
            Column(
                modifier = Modifier
                    .weight(weight = 1f, fill = false)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The card index is the value matched against sourceIndex and passed to
                // startWatch, so card order must match the order of sources.
                sources.forEachIndexed { index, source ->
                    ServerChoiceCard(
                        title = source.name,
                        selected = index == sourceIndex.intValue,
                        modifier = Modifier.fillMaxWidth(),
                        compactServerMenu = true,
                    ) {
                        // The menu flag is cleared before any restart work starts, so the picker's
                        // visibility state is already off even if startWatch is not called.
                        sourceMenu.value = false
                        // Restart only when another source is picked or the current one failed
                        if (index != sourceIndex.intValue || errorText.value != null) {
                            // Every shared state is passed on, so startWatch can reset position,
                            // tracks, quality and error for the new attempt. For example, with
                            // sourceIndex at 2, tapping card 2 while errorText is null skips this
                            // call, but tapping it after an error restarts source 2.
                            startWatch(
                                sources = sources,
                                player = player,
                                sourceIndex = sourceIndex,
                                attempted = attempted,
                                attempt = attempt,
                                failure = failure,
                                autoHttpStatus = autoHttpStatus,
                                errorText = errorText,
                                buffering = buffering,
                                playing = playing,
                                wantsPlay = wantsPlay,
                                tracks = tracks,
                                position = position,
                                duration = duration,
                                seekable = seekable,
                                dragging = dragging,
                                videoHeight = videoHeight,
                                autoQuality = autoQuality,
                                controls = controls,
                                interaction = interaction,
                                index = index,
                            )
                        }
                        // Runs on every tap, including the one that skips the restart, so the
                        // controls come back after the menu closes.
                        showControls(controls, interaction)
                    }
                }
            }
            // The hint only appears when the list overflows in either direction. A list that fits
            // entirely shows no hint.
            if (scrollState.canScrollForward || scrollState.canScrollBackward) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The arrow points down while more content lies below and flips to up only
                    // once the list can no longer scroll forward, which means the user has reached
                    // the bottom.
                    Icon(
                        if (scrollState.canScrollForward) Icons.Rounded.KeyboardArrowDown else Icons.Rounded.KeyboardArrowUp,
                        null,
                        tint = Orange,
                        modifier = Modifier.size(16.dp),
                    )
                    Text(
                        if (scrollState.canScrollForward) "Scroll for more" else "Scroll up",
                        color = muted,
                        fontSize = 10.sp,
                    )
                }
            }
            // Close hands off to closeServers alone. This composable clears sourceMenu only
            // through a card tap.
            OutlinedButton(
                onClick = closeServers,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) { Text("Close", fontWeight = FontWeight.SemiBold) }
        }
    }
}
