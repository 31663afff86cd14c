/*
 * Draws the Terms & Conditions caption as the content of a Row, centered and in the theme's
 * labelMedium style, matching the Privacy Policy labels.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal object TermsConditionsLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Terms & Conditions", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
    }
}
