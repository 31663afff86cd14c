/*
 * Renders the same centered labelMedium Privacy Policy caption as PrivacyPolicyLabel, the one the
 * register page uses. This object is private, so it can be used only within its own file.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

private object PrivacyPolicyLabelAlt {
    @Composable
    operator fun RowScope.invoke() {
        Text("Privacy Policy", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
    }
}
