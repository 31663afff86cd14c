/*
 * Labels the report submit button, reading submitting on each recomposition so the text switches
 * between Submit and Sending while a report is in flight.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Suppress("FunctionNaming", "MaxLineLength")
@Composable
internal fun RowScope.StreamReportSubmitLabel(submitting: MutableState<Boolean>) {
    Text(if (submitting.value) "Sending\u2026" else "Submit", fontWeight = FontWeight.SemiBold, maxLines = 1)
}
