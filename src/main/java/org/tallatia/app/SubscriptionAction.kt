/*
 * The account page's rows: SubscriptionAction (one full-width action in four looks), the
 * VerifiedStatus line, the gold WatchChannelsButton and ActivationEntry, which offers the
 * activation page while the server's activation_status reply has it enabled.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import org.json.JSONObject

/**
 * primary is a filled button, danger an outlined one in the error colour, destructive a plain
 * text button in the error colour; any other row is outlined.
 */
@Composable
internal fun SubscriptionAction(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    danger: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val rowModifier = modifier.fillMaxWidth().heightIn(min = 44.dp)
    val error = MaterialTheme.colorScheme.error
    val content: @Composable () -> Unit = {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal)
    }
    when {
        primary -> Button(onClick, rowModifier, enabled, shape) { content() }
        destructive -> TextButton(onClick, rowModifier, enabled, shape, ButtonDefaults.textButtonColors(contentColor = error)) { content() }
        danger -> OutlinedButton(onClick, rowModifier, enabled, shape, ButtonDefaults.outlinedButtonColors(contentColor = error)) { content() }
        else -> OutlinedButton(onClick, rowModifier, enabled, shape) { content() }
    }
}

/** A confirmed fact about the account ("Email verified"), with a green check. */
@Composable
internal fun VerifiedStatus(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF22A35A))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The dialog's way back to playback for a premium account. */
@Composable
internal fun WatchChannelsButton(label: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PremiumGold, contentColor = Color.Black),
    ) {
        Icon(Icons.Rounded.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/** Shown only while the activation_status reply (options) says activation codes are enabled. */
@Composable
internal fun ActivationEntry(options: JSONObject?, enabled: Boolean, onClick: () -> Unit) {
    if (options?.optBoolean("enabled") != true) return
    SubscriptionAction(label = "Redeem activation code", icon = Icons.Rounded.Key, enabled = enabled, onClick = onClick)
}
