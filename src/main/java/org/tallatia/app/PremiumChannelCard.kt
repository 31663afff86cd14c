/*
 * The phone catalog's channel card: the logo tile (with the gold lock on a locked premium
 * channel) above the name and its language and category, and an optional remove button. Also the
 * gold lock badge itself.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one catalog channel as a rounded, clickable tile: a logo box at a fixed 1.65:1 ratio over
 * a row holding the name and a language-and-category line, with a remove button only when onRemove
 * is given. The lock badge appears only for a premium channel while premiumUnlocked() is false and
 * the pending flag read from LocalCatalogPremiumPending is also false, so a set pending flag hides
 * the lock. GoldLock draws that badge as a 22 dp gold circle holding a 13 dp lock icon.
 */
@Composable
internal fun PremiumChannelCard(channel: Channel, modifier: Modifier, onClick: () -> Unit, onRemove: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // 12 dp rounded corners; the border is drawn with the same shape.
    Column(modifier.clip(shape).background(tile).border(1.dp, channelBoxBorder, shape).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1.65f)) {
            // Both logo modifiers fill the 1.65:1 box, the second adding an 8 dp inset, and the
            // channel name is passed for both of UniformChannelLogo's text arguments.
            UniformChannelLogo(channel.logo, channel.name, channel.name, Modifier.matchParentSize(), Modifier.matchParentSize().padding(8.dp))
            // Either source being true hides the badge: premium = true, premiumUnlocked() = false
            // and pending = true draws no lock, while premium = true with both false draws it.
            if (channel.premium && !(premiumUnlocked() || LocalCatalogPremiumPending.current)) {
                GoldLock(Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
        }
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(end = 4.dp)) {
                Text(channel.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so a language with an empty category
                // shows just the language, and two blanks give an empty line instead of a stray
                // separator.
                Text(listOf(channel.language, channel.category).filter { it.isNotBlank() }.joinToString(" · "), color = muted, fontSize = 11.sp, maxLines = 1)
            }
            // The remove button's description carries the channel name, so each card's button is
            // told apart by accessibility services.
            if (onRemove != null) IconButton(onRemove, Modifier.size(32.dp)) { Icon(Icons.Rounded.Close, "Remove ${channel.name}", tint = muted) }
        }
    }
}

/** The gold badge on a premium channel the account can't play yet. */
@Composable
internal fun GoldLock(modifier: Modifier = Modifier) {
    // The circle clip precedes the background so the gold fill is round, and centred alignment
    // places the 13 dp icon in the middle of the 22 dp circle.
    Box(modifier.size(22.dp).clip(CircleShape).background(PremiumGold), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Lock, "Locked", Modifier.size(13.dp), tint = Color(0xFF2A1C00))
    }
}
