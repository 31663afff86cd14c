/*
 * Builds a small, centred prompt telling TV users who already subscribe to sign in. It is shaped
 * as RowScope content for a row or button slot.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * The text colour switches with dark, using one ARGB value per theme.
 */
internal fun tvAlreadySubscribedLabel(dark: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        "Already subscribed? Sign in to continue",
        color = Color(if (dark) 0xFFFFA264 else 0xFFAD4500),
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
