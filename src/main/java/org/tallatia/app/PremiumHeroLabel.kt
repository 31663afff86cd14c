/*
 * Draws the hero button caption in small, bold, dark text: a premium prompt when locked, otherwise
 * a quick-watch label.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PremiumHeroLabel(locked: Boolean) {
    Text(
        text = if (locked) "Get Premium" else "▶ Quick Watch",
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 9.dp),
        color = Color(0xFF101318),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
