/*
 * The small pieces the player overlay, the player box and the server picker share: the overlay
 * button (PlayerAction), the overlay's visibility, the state actions (showControls, setFull,
 * leavePlayer, restorePlayer, togglePlayerMute, reportIssue), the tap and brightness/volume
 * gesture handlers, the track menu (TrackOptions) and the server card.
 */
package org.tallatia.app

import android.content.Context
import android.media.AudioManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/** Overlay symbols that have an icon; any other symbol is drawn as its own glyph. */
private val playerIcons = mapOf(
    "report" to Icons.Rounded.Flag, "save" to Icons.Rounded.FavoriteBorder, "saved" to Icons.Rounded.Favorite,
    "volume" to Icons.Rounded.VolumeUp, "muted" to Icons.Rounded.VolumeOff, "pip" to Icons.Rounded.PictureInPictureAlt,
)

/** One overlay button; [description] is what accessibility services (and tests) read. */
@Composable
internal fun PlayerAction(symbol: String, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = modifier.semantics { contentDescription = description }) {
        val icon = playerIcons[symbol]
        if (icon != null) Icon(icon, null, tint = Color.White) else Text(symbol, color = Color.White, fontSize = 22.sp)
    }
}

/** Fades the overlay in and out; on TV the hidden overlay stays composed so its focus targets remain. */
@Composable
internal fun PlayerOverlayVisibility(visible: Boolean, modifier: Modifier, preserveFocusTree: Boolean, content: @Composable () -> Unit) {
    if (preserveFocusTree) {
        Box(modifier.alpha(if (visible) 1f else 0f)) { content() }
    } else {
        AnimatedVisibility(visible, modifier, enter = fadeIn(), exit = fadeOut()) { content() }
    }
}

/** Shows the overlay and counts an interaction, which restarts its auto-hide timer. */
internal fun showControls(controls: MutableState<Boolean>, interaction: MutableIntState) {
    controls.value = true
    interaction.intValue += 1
}

/** Enters or leaves the full-screen player; leaving on a phone returns it to portrait first. */
internal fun setFull(
    tv: Boolean, activity: MainActivity, rotation: MutableState<WatchRotation>, gestureActive: MutableState<Boolean>,
    gesture: MutableState<String>, controls: MutableState<Boolean>, interaction: MutableIntState, full: Boolean,
) {
    rotation.value = if (full) WatchRotation.FULLSCREEN else embeddedFullscreenExit(tv)
    gestureActive.value = false
    gesture.value = ""
    activity.playerImmersive = full
    showControls(controls, interaction)
}

/** Closes the player's menus, report and gesture state, then leaves the player through [back]. */
internal fun leavePlayer(
    tv: Boolean, activity: MainActivity, back: () -> Unit, settingsOpen: MutableState<Boolean>, trackMenuOpen: MutableState<Boolean>,
    sourceMenu: MutableState<Boolean>, reportTarget: MutableState<StreamReportTarget?>, gestureActive: MutableState<Boolean>,
    gesture: MutableState<String>, rotation: MutableState<WatchRotation>,
) {
    settingsOpen.value = false
    trackMenuOpen.value = false
    sourceMenu.value = false
    reportTarget.value = null
    gestureActive.value = false
    gesture.value = ""
    rotation.value = if (tv) WatchRotation.AUTO else WatchRotation.RETURN_PORTRAIT
    activity.playerImmersive = false
    back()
}

/** The mini player's tap: back to the watch screen with the controls shown. */
internal fun restorePlayer(onExpand: () -> Unit, controls: MutableState<Boolean>, interaction: MutableIntState) {
    onExpand()
    showControls(controls, interaction)
}

/** Mutes, or restores the volume the player had before it was muted. */
internal fun togglePlayerMute(player: ExoPlayer, muted: MutableState<Boolean>, volumeBeforeMute: MutableFloatState) {
    if (muted.value) {
        player.volume = volumeBeforeMute.floatValue.takeIf { it > 0f } ?: 1f
    } else {
        volumeBeforeMute.floatValue = player.volume
        player.volume = 0f
    }
    muted.value = !muted.value
}

/** Opens the stream report for the channel's active source (1-based position) with the failure code. */
internal fun reportIssue(
    channel: Channel, source: StreamSource, sourceIndex: MutableIntState, errorText: MutableState<String?>,
    failure: MutableState<String?>, reportTarget: MutableState<StreamReportTarget?>,
) {
    reportTarget.value = StreamReportTarget(
        channel.id, channel.name, source.name, sourceIndex.intValue + 1, source.type,
        failure.value ?: safeReportError(errorText.value),
    )
}

/** A tap toggles the overlay, a double tap toggles full screen. */
internal fun tapHandler(fullClick: State<() -> Unit>, videoClick: State<() -> Unit>) = PointerInputEventHandler {
    detectTapGestures(onDoubleTap = { fullClick.value() }, onTap = { videoClick.value() })
}

/**
 * In the full-screen layout a vertical drag on the left half sets the window brightness and on the
 * right half the media volume; the level shows while the finger is down.
 */
internal fun volumeHandler(
    activity: MainActivity, context: Context, audio: AudioManager, gesture: MutableState<String>, gestureLevel: MutableFloatState,
    gestureActive: MutableState<Boolean>, controls: MutableState<Boolean>, fullLayout: Boolean, interaction: MutableIntState,
) = PointerInputEventHandler {
    if (!fullLayout) return@PointerInputEventHandler
    val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    detectVerticalDragGestures(
        onDragStart = { start ->
            val brightness = start.x < size.width / 2
            gesture.value = if (brightness) "Brightness" else "Volume"
            gestureLevel.floatValue = if (brightness) {
                activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
            } else {
                audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume
            }
            gestureActive.value = true
        },
        onDragEnd = { gestureActive.value = false; gesture.value = ""; interaction.intValue += 1 },
        onDragCancel = { gestureActive.value = false; gesture.value = "" },
    ) { _, dragAmount ->
        val level = (gestureLevel.floatValue - dragAmount / size.height).coerceIn(0f, 1f)
        gestureLevel.floatValue = level
        if (gesture.value == "Brightness") {
            activity.window.attributes = activity.window.attributes.apply { screenBrightness = level.coerceAtLeast(0.01f) }
        } else {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (level * maxVolume).toInt(), 0)
        }
        if (controls.value) controls.value = false
    }
}

/**
 * The track menu: [kind] 0 lists the video resolutions (with Auto), 1 the audio languages, 2 the
 * subtitles (with Off). A choice becomes a track-selection override on the player.
 */
@Composable
internal fun TrackOptions(expanded: Boolean, kind: Int, tracks: Tracks?, player: ExoPlayer, onDismiss: () -> Unit) {
    val type = when (kind) { 1 -> C.TRACK_TYPE_AUDIO; 2 -> C.TRACK_TYPE_TEXT; else -> C.TRACK_TYPE_VIDEO }
    fun choose(change: (androidx.media3.common.TrackSelectionParameters.Builder) -> Unit) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply(change).build()
        onDismiss()
    }
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        if (type == C.TRACK_TYPE_VIDEO) DropdownMenuItem(text = { Text("Auto") }, onClick = { choose { it.clearOverridesOfType(type) } })
        if (type == C.TRACK_TYPE_TEXT) DropdownMenuItem(text = { Text("Off") }, onClick = { choose { it.setTrackTypeDisabled(type, true) } })
        tracks?.groups.orEmpty().filter { it.type == type }.forEach { group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val label = when (type) {
                    C.TRACK_TYPE_VIDEO -> if (format.height > 0) "${format.height}p" else "Track ${i + 1}"
                    else -> format.label ?: format.language ?: "Track ${i + 1}"
                }
                DropdownMenuItem(
                    text = { Text(label, fontWeight = if (group.isTrackSelected(i)) FontWeight.Bold else FontWeight.Normal) },
                    onClick = { choose { it.setTrackTypeDisabled(type, false).setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)) } },
                )
            }
        }
    }
}

/** One server in the picker; the selected one has an orange border. */
@Composable
internal fun ServerChoiceCard(title: String, selected: Boolean, modifier: Modifier, compactServerMenu: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = tile,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Orange else line),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = if (compactServerMenu) 8.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Storage, null, tint = if (selected) Orange else muted, modifier = Modifier.size(18.dp))
            Text(title, color = ink, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
        }
    }
}

/** The now-playing title with a status line (error, loading, paused or live). */
@Composable
internal fun PlayingTitleBox(name: String, playing: Boolean, buffering: Boolean, wantsPlay: Boolean, hasError: Boolean, modifier: Modifier, compact: Boolean) {
    androidx.compose.foundation.layout.Column(modifier.padding(horizontal = 5.dp)) {
        Text(name, color = ink, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 14.sp else 18.sp, maxLines = 1)
        Text(
            when {
                hasError -> "Stream unavailable"
                buffering && wantsPlay -> "Loading…"
                playing -> "Live now"
                else -> "Paused"
            },
            color = if (hasError) Color(0xFFE5484D) else if (playing) Orange else muted,
            fontSize = if (compact) 11.sp else 13.sp,
        )
    }
}

/** Opens the stream report for the playing source. */
@Composable
internal fun ReportIssueButton(compact: Boolean, onReport: () -> Unit) {
    IconButton(onClick = onReport, modifier = Modifier.size(if (compact) 40.dp else 52.dp).semantics { contentDescription = "Report stream issue" }) {
        Icon(Icons.Rounded.Flag, null, tint = muted)
    }
}

/** Saves the channel or removes it from Saved. */
@Composable
internal fun FavouriteButton(favourite: Boolean, compact: Boolean, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(if (compact) 40.dp else 52.dp).semantics { contentDescription = if (favourite) "Remove from Saved" else "Save channel" },
    ) {
        Icon(if (favourite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, null, tint = if (favourite) Orange else muted)
    }
}
