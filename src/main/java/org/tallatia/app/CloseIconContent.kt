/*
 * Draws the rounded close icon with "Close" as its content description, tinted with the color
 * scheme's onSurfaceVariant color.
 */
package org.tallatia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class CloseIconContent(
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke() = Icon(
        Icons.Rounded.Close,
        "Close",
        tint = colors.onSurfaceVariant,
    )
}
