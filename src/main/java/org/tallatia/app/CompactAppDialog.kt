/*
 * Shows a small modal dialog with a colored icon badge, a title and subtitle header, and
 * caller-supplied body content stacked beneath it. One flag from tvPopupDevice() switches every
 * size, spacing and text style between a larger TV layout and a compact phone layout. The
 * cancelable flag controls both back-press and outside-tap dismissal.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * dismiss is invoked only when cancelable is true. The dialog stays on screen while this
 * composable is in composition, so dismiss must remove it from composition to close it.
 */
@Composable
fun CompactAppDialog(
    dismiss: () -> Unit,
    icon: ImageVector,
    title: String,
    subtitle: String,
    accent: Color,
    cancelable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Read once and reused by every size choice below, so all measurements switch together.
    val tv = tvPopupDevice()
    val colors = MaterialTheme.colorScheme
    // The same shape goes to the border and the Surface so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(18.dp)
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = cancelable,
            dismissOnClickOutside = cancelable,
            // On TV the dialog sizes itself instead of using the platform width
            usePlatformDefaultWidth = !tv
        )
    ) {
        // widthIn caps the width before fillMaxWidth takes its fraction, so on TV with 960dp
        // available the width is 0.88 × 660 ≈ 581dp; on phones it fills up to 420dp.
        Surface(
            modifier = Modifier
                .widthIn(max = if (tv) 660.dp else 420.dp)
                .fillMaxWidth(if (tv) 0.88f else 1f)
                .border(1.dp, colors.outlineVariant, shape),
            shape = shape,
            color = colors.surface
        ) {
            Column(Modifier.padding(if (tv) 18.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(if (tv) 14.dp else 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The icon is always tinted white, so accent alone sets the badge's look.
                    Box(Modifier.size(if (tv) 46.dp else 40.dp).clip(RoundedCornerShape(12.dp)).background(accent), contentAlignment = Alignment.Center) {
                        Icon(icon, null, Modifier.size(if (tv) 25.dp else 22.dp), tint = Color.White)
                    }
                    // weight(1f) gives the text the row width left after the badge, so long titles
                    // ellipsize after two lines rather than squeezing it.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(title, style = if (tv) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, color = colors.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // content runs in the padded Column's scope, so its children share the header's
                // spacing.
                content()
            }
        }
    }
}
