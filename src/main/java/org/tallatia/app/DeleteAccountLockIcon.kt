/*
 * Draws a fixed-size rounded lock icon, tinted with the auth color scheme's onSurfaceVariant; it
 * has no state and no click handling.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DeleteAccountLockIcon(private val authColors: ColorScheme) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Rounded.Lock,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = authColors.onSurfaceVariant
        )
    }
}
