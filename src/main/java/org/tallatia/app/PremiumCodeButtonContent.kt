/*
 * Lays out the premium-code button's content in the enclosing RowScope: an 18 dp lock icon in the
 * theme's primary color, an 8 dp gap, then the label.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PremiumCodeButtonContent(colors: ColorScheme) {
    // With a null contentDescription the icon is decorative, and the Text that follows gives the
    // button its accessible label.
    Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.primary)
    Spacer(Modifier.width(8.dp))
    Text("Activate Premium Code")
}
