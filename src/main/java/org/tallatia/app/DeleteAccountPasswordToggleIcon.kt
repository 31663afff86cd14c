/*
 * Picks the password-visibility icon and its spoken label from a shared MutableState; because the
 * composable reads value, it redraws whenever the flag flips.
 */
package org.tallatia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAccountPasswordToggleIcon(private val showPassword: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (showPassword.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = if (showPassword.value) "Hide password" else "Show password"
        )
    }
}
