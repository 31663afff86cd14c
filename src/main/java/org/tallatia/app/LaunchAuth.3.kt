/*
 * Draws two sign-in screen pieces in Compose: a focus-aware text link for TV remotes and a compact
 * notice for an account that has no link. The link keeps its own focus flag, set by the focus
 * modifier on its container, and restyles its text from that flag and the enabled flag. A plain
 * string check, isUnlinkedGoogleNotice, lets callers decide when to show the notice.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/*
 * Part of the LaunchAuth screen code: the small link and notice composables
 * used on the sign-in screen.
 */

// Text-only link; styling follows focus so it stays readable with a TV remote.
@Composable
private fun TvPlainAuthLink(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    horizontalAlignment: Alignment,
    onPress: () -> Unit,
) {
    // Starts false and survives recomposition; onFocusChanged below is its only writer, and it
    // drives color, weight and underline.
    var isFocused by remember { mutableStateOf(false) }
    val colorScheme = MaterialTheme.colorScheme
    // With indication set to null there is no ripple or highlight, so the text styling is the only
    // sign of focus.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .onFocusChanged { s -> isFocused = s.isFocused }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onPress,
            ),
        contentAlignment = horizontalAlignment,
    ) {
        // Disabled is checked first, so a focused but disabled link still dims to 38% alpha
        // instead of full onSurface.
        val textColor = when {
            !enabled -> colorScheme.onSurface.copy(alpha = 0.38f)
            isFocused -> colorScheme.onSurface
            else -> colorScheme.primary
        }
        // Underline needs both focus and enabled, so a disabled link is never underlined even
        // while focused.
        val textDecoration = if (isFocused && enabled) {
            TextDecoration.Underline
        } else {
            TextDecoration.None
        }

        Text(
            text = text,
            color = textColor,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            textDecoration = textDecoration,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Trims outer whitespace, then does a case-insensitive prefix match; for example "  no linked
 * account found. Retry" gives true, while an empty or blank message gives false.
 */
fun isUnlinkedGoogleNotice(message: String): Boolean =
    message.trim().startsWith("No linked account found.", ignoreCase = true)

@Composable
fun CompactGoogleLinkNotice(modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    // Fill (8% primary) and border (35% primary) share one 8dp shape, so the tint and outline
    // corners line up.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorScheme.primary.copy(alpha = 0.08f), shape)
            .border(1.dp, colorScheme.primary.copy(alpha = 0.35f), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the texts beside it carry the meaning.
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colorScheme.primary,
        )
        // weight(1f) gives the texts the width left after the 18dp icon and 8dp gap, so long text
        // wraps inside the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = "Google account not linked",
                color = colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = "Use your BHOOM email to sign in.",
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
