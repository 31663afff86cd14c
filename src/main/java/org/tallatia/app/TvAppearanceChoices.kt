/*
 * The appearance presets of the TV settings panel: one focusable row per mode (AMOLED Black
 * included, which only a TV keeps), the current one marked.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TvAppearanceChoices(current: AppearanceMode, onSelect: (AppearanceMode) -> Unit) {
    AppearanceMode.entries.forEach { mode ->
        FilterChip(
            selected = mode == current,
            onClick = { onSelect(mode) },
            label = { Text(mode.title) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).tvAccountFocus(true, 8),
            shape = RoundedCornerShape(8.dp),
        )
    }
}
