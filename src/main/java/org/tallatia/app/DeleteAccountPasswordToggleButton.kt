/*
 * Wraps the visibility icon in a button whose click inverts the shared showPassword flag; the icon
 * reads that same state and redraws.
 */
package org.tallatia.app

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAccountPasswordToggleButton(private val showPassword: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { showPassword.value = !showPassword.value },
            content = { DeleteAccountPasswordToggleIcon(showPassword)() }
        )
    }
}
