/*
 * Draws a scroll-position thumb inside box constraints. It is a 4 dp rounded bar in the primary
 * color, 22% of the available height but never under 12 dp. Its top slides from 0 down to the
 * bottom edge as fraction goes from 0 to 1.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileLegalBoxContent(
    private val fraction: Float,
    private val colors: ColorScheme,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val indicatorHeight = (maxHeight * 0.22f).coerceAtLeast(12.dp)
        val travel = maxHeight - indicatorHeight
        // With maxHeight 200 dp, the bar is 44 dp and travel is 156 dp, so fraction 0.5 puts its
        // top at 78 dp.
        val offsetY = travel * fraction
        Box(
            Modifier
                .offset(x = 0.dp, y = offsetY)
                .width(4.dp)
                .height(indicatorHeight)
                .background(
                    colors.primary,
                    RoundedCornerShape(4.dp),
                ),
        )
    }
}
