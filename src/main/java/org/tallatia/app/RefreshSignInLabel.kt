/*
 * Supplies plain Row content reading "Refresh sign-in options", with no icon and the default text
 * style.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RefreshSignInLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Refresh sign-in options")
    }
}
