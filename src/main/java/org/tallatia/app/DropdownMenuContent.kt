/*
 * Builds the entries of the player's settings dropdown. Every entry first closes the settings menu
 * by clearing settingsOpen, then opens another menu or changes state through shared values. The
 * track entries write the wanted track type into trackKind before setting trackMenuOpen, so the
 * track menu can read which kind to list. Entries appear only when they apply: audio when
 * multipleAudio is set, source when there is more than one source, subtitles when the current
 * tracks hold a text group, and hide controls only on TV.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Tracks

@Composable
internal fun ColumnScope.DropdownMenuContent(
    multipleAudio: Boolean,
    sources: List<StreamSource>,
    tv: Boolean,
    settingsOpen: MutableState<Boolean>,
    trackKind: MutableIntState,
    trackMenuOpen: MutableState<Boolean>,
    activeSource: StreamSource,
    sourceMenu: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    tracks: MutableState<Tracks?>,
    showControls: () -> Unit,
) {
    Text(
        text = "Player settings",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        fontWeight = FontWeight.SemiBold,
    )
    HorizontalDivider()
    // Track kinds are the ones TrackOptions lists: 0 video quality, 1 audio, 2 subtitles.
    DropdownMenuItem(
        text = { Text("Video quality") },
        onClick = {
            settingsOpen.value = false
            trackKind.intValue = 0
            trackMenuOpen.value = true
        },
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
    )
    if (multipleAudio) {
        DropdownMenuItem(
            text = { Text("Audio") },
            onClick = {
                settingsOpen.value = false
                trackKind.intValue = 1
                trackMenuOpen.value = true
            },
            leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
        )
    }
    // With a single source there is nothing to switch to, so this entry is left out. Unlike the
    // track entries, it calls showControls after opening the source menu and leaves trackKind
    // untouched.
    if (sources.size > 1) {
        DropdownMenuItem(
            text = {
                Text("Source: ${activeSource.name}")
            },
            onClick = {
                settingsOpen.value = false
                sourceMenu.value = true
                showControls()
            },
            leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
        )
    }
    // Reading tracks.value here makes the entry appear or vanish as the tracks state changes. The
    // any call on an empty group list is false, so no subtitles entry shows before tracks are
    // known.
    if (tracks.value?.groups.orEmpty().any { it.type == C.TRACK_TYPE_TEXT }) {
        DropdownMenuItem(
            text = { Text("Subtitles") },
            onClick = {
                settingsOpen.value = false
                trackKind.intValue = 2
                trackMenuOpen.value = true
            },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
    }
    // Only sets controls to false and closes settings; the player's state is not touched.
    if (tv) {
        DropdownMenuItem(
            text = { Text("Hide controls") },
            onClick = {
                settingsOpen.value = false
                controls.value = false
            },
        )
    }
}
