/*
 * Lays out the guest button's content in the enclosing RowScope: a 20 dp play icon in the theme's
 * primary color, a 6 dp gap, then the label.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.GuestButtonContent(colors: ColorScheme) {
    // A null contentDescription marks the icon as decorative, so screen readers announce only the
    // label text that follows.
    Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.primary)
    Spacer(Modifier.width(6.dp))
    Text("Continue as Guest")
}
