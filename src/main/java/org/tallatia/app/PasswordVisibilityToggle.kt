/*
 * A Compose icon button that flips a caller-owned Boolean state, so the caller keeps the
 * visibility flag and this button only reads and toggles it.
 */
package org.tallatia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(confirmVisible: MutableState<Boolean>) {
    // Each tap negates the current value, and writing to the MutableState makes every composable
    // reading it recompose.
    IconButton(onClick = { confirmVisible.value = !confirmVisible.value }) {
        // Icon and description show the action a tap will take: while visible, it offers hide.
        Icon(
            if (confirmVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            if (confirmVisible.value) "Hide password" else "Show password"
        )
    }
}
