/*
 * The appearance presets of the TV settings panel: one button per AppearanceMode (a TV offers
 * every mode, AMOLED black included), the current one marked; a press hands the mode to onSelect.
 */
package org.tallatia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Builds the marking only from the current parameter and keeps no state, so the highlight moves
 * only when the caller recomposes with the newly applied mode after onSelect runs. The chosen
 * entry gets a 2 dp orange border, a semibold title and a check icon; the others get a 1 dp border
 * in the line colour.
 */
@Composable
internal fun TvAppearanceChoices(current: AppearanceMode, onSelect: (AppearanceMode) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Buttons follow the enum's declaration order, with no filtering.
        AppearanceMode.entries.forEach { mode ->
            val chosen = mode == current
            OutlinedButton(
                onClick = { onSelect(mode) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).tvAccountFocus(true, 8),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(if (chosen) 2.dp else 1.dp, if (chosen) Orange else line),
            ) {
                // The button content is a row, so weight(1f) gives the title the spare width and
                // pushes the check icon to the right edge.
                Text(mode.title, Modifier.weight(1f), color = ink, fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal)
                // Unchosen buttons draw no icon, so "Selected" is announced only for the current
                // mode.
                if (chosen) Icon(Icons.Rounded.CheckCircle, "Selected", tint = Orange)
            }
        }
    }
}
