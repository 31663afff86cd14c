/*
 * Builds the bold button label for the locked-channel dialog. It offers subscription management
 * when signed in, and sign-in otherwise.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal fun lockedChannelDialogLabel(signedIn: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        text = if (signedIn) "Manage subscription" else "Sign in / Subscribe",
        fontWeight = FontWeight.Bold
    )
}
