/*
 * Draws the Privacy Policy caption as Row content, centered, in the labelMedium style.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal object PrivacyPolicyLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Privacy Policy", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
    }
}
