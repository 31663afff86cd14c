/*
 * Draws a catalog header tab's content as an icon and a single-line label. Their sizes, padding
 * and spacing shrink with the maximum width reported by the enclosing BoxWithConstraints.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CatalogHeaderTabContent(
    private val iconRes: Int,
    private val label: String,
    private val premiumUnlocked: Boolean,
    private val selectedAccent: Color,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // Below 108dp the tab is compact and uses a 20dp icon with 4dp padding and spacing;
        // otherwise it uses a 24dp icon, 6dp padding and 5dp spacing.
        val compact = boxScope.maxWidth < 108.dp
        val iconSize = if (compact) 20.dp else 24.dp
        // The label has a middle step: a 112dp width is not compact but is under 120dp, so it uses
        // 15sp, while 120dp and up uses 16sp.
        val labelSize = when {
            compact -> 14.sp
            boxScope.maxWidth < 120.dp -> 15.sp
            else -> 16.sp
        }
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 4.dp else 6.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = if (label == "Premium") {
                    if (premiumUnlocked) "Premium access active" else "Premium locked"
                } else {
                    null
                },
                modifier = Modifier.size(iconSize),
                tint = selectedAccent,
            )
            Text(
                label,
                modifier = Modifier.weight(1f, fill = false),
                color = ink,
                fontSize = labelSize,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
