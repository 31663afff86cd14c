/*
 * The filled main action of the account and report dialogs, labelled with one line of text.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SubscriptionPrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.heightIn(min = 44.dp), shape = RoundedCornerShape(12.dp)) {
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
