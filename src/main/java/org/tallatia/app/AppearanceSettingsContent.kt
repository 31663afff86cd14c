/*
 * Renders the appearance block of the TV settings panel as a composable called like a function. It
 * keeps no state of its own and only uses the state handles and callbacks it is given. Both action
 * buttons first close the panel through tvSettingsOpen and then act: one calls checkUpdate, and
 * the other bumps the shared refresh counter.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Appearance section of the TV settings panel: presets (via TvAppearanceChoices),
// check-for-updates and refresh-catalog.
class AppearanceSettingsContent(
    private val currentAppearance: AppearanceMode,
    private val setAppearance: (AppearanceMode) -> Unit,
    private val checkUpdate: () -> Unit,
    private val tvSettingsOpen: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val refresh: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Appearance", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            TvAppearanceChoices(currentAppearance, setAppearance)
            HorizontalDivider(color = line)
            // The panel closes before checkUpdate runs, so anything checkUpdate shows appears with
            // the settings panel already dismissed.
            OutlinedButton(
                onClick = {
                    tvSettingsOpen.value = false
                    checkUpdate()
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).tvAccountFocus(true, 8),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) { Text("Check for updates") }
            // Refresh is a counter bump, so observers of refresh see a new value, for example 3
            // becoming 4. The button stays disabled while loading is true, so it cannot fire again
            // during a load.
            OutlinedButton(
                onClick = {
                    tvSettingsOpen.value = false
                    refresh.value = refresh.value + 1
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).tvAccountFocus(true, 8),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) { Text("Refresh catalog") }
        }
    }
}
