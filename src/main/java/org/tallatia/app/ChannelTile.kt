/*
 * One channel tile of the TV grids (featured row and channel grid): the channel's logo, loaded at
 * the TV performance tier's logo size, and its name on a focusable card. OK opens the channel, a
 * long press saves it or takes it out of Saved, and the right arrow goes through the grid's
 * right-edge navigation. The tile the grid is returning to takes focus back once and reports it.
 */
package org.tallatia.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is for combinedClickable, which gives the tile separate tap and long-press actions. A
 * non-null focusRequester is a second requester on the same tile, beside the grid's own, so
 * outside code can move focus here as well.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelTile(
    channel: Channel,
    favourite: Boolean,
    tv: Boolean,
    onOpen: () -> Unit,
    onToggleFavourite: () -> Unit,
    restoreFocus: Boolean,
    navigation: TvGridTileNavigation,
    focusRequester: FocusRequester?,
    onFocusRestored: () -> Unit,
) {
    // Read on each composition and passed as the size the logo is loaded at.
    val logoPixels = LocalContext.current.tvUiPerformance().logoPixels
    // Keyed on the flag, the effect runs again whenever it changes. A false value does nothing.
    // Calling onFocusRestored lets the caller clear the flag, so later recompositions do not pull
    // focus back.
    LaunchedEffect(restoreFocus) {
        if (restoreFocus) {
            navigation.requester.requestFocus()
            onFocusRestored()
        }
    }
    // Modifier order matters here: clip comes before background and the click handler, so the fill
    // and the press feedback stay inside the rounded corners. Padding comes last, so the whole
    // card, margin included, takes clicks.
    Column(
        Modifier
            .fillMaxWidth()
            .focusRequester(navigation.requester)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onKeyEvent { navigation.onKey(it) }
            .tvAccountFocus(tv, 14)
            .clip(RoundedCornerShape(14.dp))
            .background(tile)
            .combinedClickable(
                onLongClickLabel = if (favourite) "Remove from Saved" else "Save",
                onLongClick = onToggleFavourite,
                onClick = onOpen,
            )
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box {
            // The logo box is fixed at 16:9 of the tile width, so every tile in a row has the same
            // height whatever its logo's shape.
            UniformChannelLogo(
                channel.logo, channel.name, null,
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)),
                Modifier.fillMaxSize().padding(10.dp),
                logoPixels,
            )
            // The lock shows only on premium channels, and only while premiumUnlocked() returns
            // false.
            if (channel.premium && !premiumUnlocked()) {
                Icon(Icons.Rounded.Lock, "Premium", Modifier.align(Alignment.TopStart).padding(4.dp).size(18.dp), tint = PremiumGold)
            }
            // The Saved heart sits in the opposite corner from the lock, so both can show at once.
            if (favourite) Icon(Icons.Rounded.Favorite, "Saved", Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp), tint = Orange)
        }
        // Held to one ellipsized line, so a long name cannot make one tile taller than its
        // neighbours.
        Text(channel.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
