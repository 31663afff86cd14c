/*
 * The Home banner shown while premium channels are locked for this account; its button leads to
 * the Premium channels.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PremiumVisibilityBanner(onPremium: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(shape).background(tile).border(1.dp, PremiumGold, shape).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GoldLock()
        Text("Premium channels are locked", Modifier.weight(1f).padding(horizontal = 10.dp), color = ink, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Button(onPremium, colors = ButtonDefaults.buttonColors(containerColor = PremiumGold, contentColor = Color(0xFF2A1C00))) { Text("View") }
    }
}
