/*
 * Draws the player's on-screen controls as layers over the video: a dark gradient, a top bar with
 * navigation, a caption and channel actions, a centred play/pause button, and a bottom bar with
 * mute, aspect ratio, picture-in-picture and fullscreen buttons. All shared state comes in as
 * Compose state holders from the constructor. Each button only writes those values or calls the
 * player or activity, and recomposition shows the result. Nearly every action ends with
 * showControls(controls, interaction) so the overlay stays visible after the user acts. The layout
 * changes with fullLayout (larger text, cutout insets, caption, report button) and with tv (focus
 * target, settings menu, save button).
 */
package org.tallatia.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * The constructor takes the caller's state holders, not their values, so writes made here (menu
 * flags, resize indices, the click counter) reach whoever holds the same holders. resize is a
 * plain Int fixed for each instance and is used only to pick the aspect-ratio label.
 */
internal class PlayerControlsOverlay(
    private val fullLayout: Boolean,
    private val tv: Boolean,
    private val playerFocus: FocusRequester,
    private val activity: MainActivity,
    private val reportTarget: MutableState<StreamReportTarget?>,
    private val back: () -> Unit,
    private val channel: Channel,
    private val activeSource: StreamSource,
    private val sourceIndex: MutableIntState,
    private val failure: MutableState<String?>,
    private val favourite: Boolean,
    private val toggle: () -> Unit,
    private val context: Context,
    private val rotation: MutableState<WatchRotation>,
    private val gestureActive: MutableState<Boolean>,
    private val gesture: MutableState<String>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
    private val settingsOpen: MutableState<Boolean>,
    private val trackMenuOpen: MutableState<Boolean>,
    private val sourceMenu: MutableState<Boolean>,
    private val sources: List<StreamSource>,
    private val videoHeight: MutableIntState,
    private val errorText: MutableState<String?>,
    private val multipleAudio: Boolean,
    private val player: ExoPlayer,
    private val trackKind: MutableIntState,
    private val tracks: MutableState<Tracks?>,
    private val buffering: MutableState<Boolean>,
    private val wantsPlay: MutableState<Boolean>,
    private val playerMuted: MutableState<Boolean>,
    private val volumeBeforeMute: MutableFloatState,
    private val ratios: List<String>,
    private val resize: Int,
    private val wideResize: MutableIntState,
    private val portraitResize: MutableIntState,
    private val ratioClicks: MutableIntState,
) {
    // As an operator invoke marked @Composable, an instance is called like a composable function,
    // and it lays out the whole overlay on each recomposition.
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize()) {
            // The gradient darkens the top 30% (alpha 0.76) and the last third (alpha 0.80 at the
            // bottom edge) and leaves the middle clear. White text on both bars stays readable
            // while the picture shows through.
            Box(Modifier
                .matchParentSize()
                .background(Brush.verticalGradient(0f to Color.Black.copy(0.76f), 0.30f to Color.Transparent, 0.67f to Color.Transparent, 1f to Color.Black.copy(0.80f))))
            // Top bar: back, channel/source/quality caption and the channel actions.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(2f)
                    .fillMaxWidth()
                    .then(if (fullLayout) Modifier.windowInsetsPadding(WindowInsets.displayCutout) else Modifier)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On TV the back button carries playerFocus, so requesting that focus lands on it.
                // On touch devices the modifier adds nothing.
                val playerFocusModifier = if (tv) Modifier.focusRequester(playerFocus) else Modifier
                // The click lambda is cached and rebuilt only when one of the listed keys changes.
                // State holders it captures are read when it is clicked.
                PlayerAction("‹", "Back", playerFocusModifier, remember(fullLayout, activity, reportTarget, back) {
                    {
                        // On a touch device in fullscreen, Back first leaves fullscreen by passing
                        // false. On TV, or outside fullscreen, it leaves the player and passes
                        // along the menu, report, gesture and rotation state.
                        if (fullLayout && !tv) {
                            setFull(tv, activity, rotation, gestureActive, gesture, controls, interaction, false)
                        } else {
                            leavePlayer(tv, activity, back, settingsOpen, trackMenuOpen, sourceMenu, reportTarget, gestureActive, gesture, rotation)
                        }
                    }
                })
                // weight(1f) gives the text column all the width left by the fixed-size buttons.
                // Ellipsis with a single line keeps a long channel name from pushing the actions
                // off screen.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 5.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(channel.name, color = Color.White, fontSize = if (fullLayout) 18.sp else 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    if (fullLayout) {
                        // Each part appears only when it adds something: the source name only when
                        // there is more than one source, the height only once it is positive. Two
                        // sources with the active one named "HD" at height 720 give "HD · 720p".
                        // One source at height 0 gives an empty string, and no caption is drawn.
                        val caption = listOf(
                            activeSource.name.takeIf { sources.size > 1 },
                            "${videoHeight.intValue}p".takeIf { videoHeight.intValue > 0 },
                        ).filterNotNull().joinToString(" · ")
                        if (caption.isNotBlank()) Text(caption, color = Color.White.copy(0.76f), fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                // The report action appears only in the full layout. It passes the current error
                // text and failure holder to reportIssue along with the channel and source.
                if (fullLayout) PlayerAction("report", "Report stream issue", onClick = remember(channel, activeSource, sourceIndex, failure, reportTarget) {
                    {
                        reportIssue(channel, activeSource, sourceIndex, errorText, failure, reportTarget)
                        showControls(controls, interaction)
                    }
                })
                // The toast reads favourite as it was when the lambda was built, which is before
                // toggle() runs. Pressing it on a saved channel therefore says "Removed from
                // Saved". Keying remember on favourite rebuilds the lambda once the new value
                // comes back.
                if (tv) PlayerAction(if (favourite) "saved" else "save", if (favourite) "Remove from Saved" else "Save channel", onClick = remember(toggle, context, favourite) {
                    {
                        toggle()
                        Toast.makeText(context, if (favourite) "Removed from Saved" else "Added to Saved", Toast.LENGTH_SHORT).show()
                        showControls(controls, interaction)
                    }
                })
                Box(Modifier) {
                    // The button sets settingsOpen on every device, but the dropdown below only
                    // expands when tv is also true.
                    PlayerAction("⚙", "Settings", onClick = remember { { settingsOpen.value = true; showControls(controls, interaction) } })
                    DropdownMenu(expanded = settingsOpen.value && tv, onDismissRequest = remember { { settingsOpen.value = false; showControls(controls, interaction) } }) {
                        // The Source entry is offered only with more than one source. It closes
                        // the settings menu and raises the sourceMenu flag instead of opening a
                        // list here.
                        if (sources.size > 1) DropdownMenuItem(text = { Text("Source") }, onClick = {
                            settingsOpen.value = false
                            sourceMenu.value = true
                            showControls(controls, interaction)
                        })
                        // trackKind selects what TrackOptions lists: 0 for resolution, 1 for audio
                        // language, 2 for subtitles.
                        DropdownMenuItem(text = { Text("Resolution") }, onClick = {
                            settingsOpen.value = false
                            trackKind.intValue = 0
                            trackMenuOpen.value = true
                            showControls(controls, interaction)
                        })
                        if (multipleAudio) DropdownMenuItem(text = { Text("Audio language") }, onClick = {
                            settingsOpen.value = false
                            trackKind.intValue = 1
                            trackMenuOpen.value = true
                            showControls(controls, interaction)
                        })
                        // Subtitles are offered only when the current tracks contain a text track.
                        // While tracks is still null the entry is hidden.
                        if (tracks.value?.containsType(C.TRACK_TYPE_TEXT) == true) DropdownMenuItem(text = { Text("Subtitles") }, onClick = {
                            settingsOpen.value = false
                            trackKind.intValue = 2
                            trackMenuOpen.value = true
                            showControls(controls, interaction)
                        })
                    }
                    // Track options render only on TV. Kind 1 (audio) is suppressed unless
                    // multipleAudio is true, so a leftover trackKind of 1 cannot open an audio
                    // list when only one language exists.
                    if (tv) TrackOptions(trackMenuOpen.value && (trackKind.intValue != 1 || multipleAudio), trackKind.intValue, tracks.value, player, remember { { trackMenuOpen.value = false; showControls(controls, interaction) } })
                }
            }
            // The centre button is hidden while buffering or while errorText is set, so it only
            // overlays a video that is ready.
            if (!buffering.value && errorText.value == null) Row(
                Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // RoundedCornerShape(50) means 50 percent corners, which turns the square 72dp or
                // 60dp box into a circle.
                Box(
                    Modifier
                        .size(if (fullLayout) 72.dp else 60.dp)
                        .background(Color.Black.copy(0.62f), RoundedCornerShape(50))
                        .border(1.5.dp, Color.White.copy(0.42f), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon and the action follow wantsPlay, the requested state, not whether
                    // frames are currently advancing. The lambda is keyed only on player and reads
                    // wantsPlay.value at click time, so it never acts on a stale value.
                    PlayerAction(if (wantsPlay.value) "Ⅱ" else "▶", if (wantsPlay.value) "Pause" else "Play", onClick = remember(player) {
                        {
                            if (wantsPlay.value) player.pause() else player.play()
                            showControls(controls, interaction)
                        }
                    })
                }
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(2f)
                    .fillMaxWidth()
                    .then(if (fullLayout) Modifier.windowInsetsPadding(WindowInsets.displayCutout) else Modifier)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spacer takes up the free width and pushes the bottom-bar buttons to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // volumeBeforeMute is passed so togglePlayerMute can bring back the earlier level
                // on unmute, not just a default volume.
                PlayerAction(if (playerMuted.value) "muted" else "volume", if (playerMuted.value) "Unmute" else "Mute", onClick = remember(player, playerMuted, volumeBeforeMute) {
                    {
                        togglePlayerMute(player, playerMuted, volumeBeforeMute)
                        showControls(controls, interaction)
                    }
                })
                // The label indexes ratios with resize, so resize must be a valid index into
                // ratios.
                PlayerAction("▣", "Aspect ratio: ${ratios[resize]}", onClick = remember(fullLayout, wideResize, portraitResize) {
                    {
                        // Fullscreen and windowed views keep separate ratio indices. Each wraps
                        // with modulo ratios.size: with four ratios, index 3 goes to 0.
                        // ratioClicks counts every press in either layout.
                        if (fullLayout) {
                            wideResize.intValue = (wideResize.intValue + 1) % ratios.size
                        } else {
                            portraitResize.intValue = (portraitResize.intValue + 1) % ratios.size
                        }
                        ratioClicks.intValue = ratioClicks.intValue + 1
                        showControls(controls, interaction)
                    }
                })
                // Picture-in-picture is offered only on non-TV devices that report support. The
                // settings and track menus are closed first so they are not left open into the
                // small window. Unlike the other actions, this one does not call showControls.
                if (!tv && activity.pipSupported()) PlayerAction("pip", "Picture-in-picture", onClick = remember(activity) {
                    {
                        settingsOpen.value = false
                        trackMenuOpen.value = false
                        activity.pip()
                    }
                })
                // Passing !fullLayout makes one button both enter fullscreen from the windowed
                // view and exit it from fullscreen.
                if (!tv) PlayerAction(if (fullLayout) "⤡" else "⤢", if (fullLayout) "Exit fullscreen" else "Fullscreen", onClick = remember(activity, fullLayout) { { setFull(tv, activity, rotation, gestureActive, gesture, controls, interaction, !fullLayout) } })
            }
        }
    }

}
