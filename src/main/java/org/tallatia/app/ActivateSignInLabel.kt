/*
 * Supplies Row content for the activate-and-sign-in caption. Bold weight is its only explicit
 * styling, and its size and color come from the surrounding text style.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ActivateSignInLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Activate & sign in", fontWeight = FontWeight.Bold)
    }
}
