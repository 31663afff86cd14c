/*
 * Renders one channel grid cell as a full-width PremiumChannelCard. Its click goes through an
 * action that also holds the keyboard controller, so the search grid hides the keyboard before
 * opening. The Saved tab wraps toggle in the card's remove action; the other tabs show a save
 * toggle over the card.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

@Composable
internal fun PremiumGridChannelCard(
    channel: Channel,
    modifier: Modifier,
    keyboard: SoftwareKeyboardController? = null,
    tab: String = "",
    saved: Boolean = false,
    onToggle: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
        // Only the saved tab offers a remove action.
        val rm = if (tab == "Saved") onToggle else null

        // Keyed on keyboard, open and channel, so a new controller or callback rebuilds the
        // action; keyboard may be null.
        val open = remember(keyboard, onClick, channel) { PremiumPhoneOpenAction(keyboard, { onClick() }, channel) }

        Box(modifier.fillMaxWidth()) {
            PremiumChannelCard(channel, Modifier.fillMaxWidth(), open, rm)
            if (rm == null && onToggle != null) {
                IconButton(onToggle, Modifier.align(Alignment.TopStart).padding(4.dp).size(30.dp).background(Color(0x99000000), CircleShape)) {
                    Icon(
                        if (saved) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        if (saved) "Remove ${channel.name} from Saved" else "Save ${channel.name}",
                        Modifier.size(18.dp),
                        tint = if (saved) Orange else Color.White,
                    )
                }
            }
        }
}
