/*
 * Draws a full-width outlined button whose click writes false to the shared settings-open state,
 * closing whatever reads that state.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsCloseButton(
    private val tvSettingsOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
    // A click only ever sets the state to false, so this button can close settings but never open
    // them.
    OutlinedButton(
        onClick = { tvSettingsOpen.value = false },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .tvAccountFocus(true, 8),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
    ) {
        Text("Close")
    }
    }
}
