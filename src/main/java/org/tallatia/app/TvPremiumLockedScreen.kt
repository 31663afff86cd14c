/*
 * The TV Premium tab while premium is locked: the paywall card (PremiumLockedBoxContent) with the
 * premium lineup's size, and the notice its Unlock button raises, since a TV takes no payment: the
 * plan is bought on a phone and the same account signs in here. Sign in and code activation go to
 * the account dialog.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TvPremiumLockedScreen(
    signedIn: Boolean,
    accountUnknown: Boolean,
    premiumCount: Int?,
    onActivate: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier,
) {
    val requester = remember { FocusRequester() }
    val mobileNotice = remember { mutableStateOf(false) }
    val content = PremiumLockedBoxContent(
        MaterialTheme.colorScheme, RoundedCornerShape(18.dp), PremiumGold, Orange, signedIn, accountUnknown, premiumCount,
        requester, activationEnabled = signedIn, onActivate, onSignIn, mobileNotice, dark = !LightMode.current,
    )
    BoxWithConstraints(modifier) { with(content) { Content() } }
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    if (mobileNotice.value) {
        AdaptivePopupAlert(
            onDismissRequest = { mobileNotice.value = false },
            confirmButton = { TextButton({ mobileNotice.value = false }, Modifier.tvAccountFocus(true, 50)) { Text("OK") } },
            dismissButton = {},
            title = { Text("Subscribe on your phone") },
            text = { Text("Open BHOOM TV on your phone to choose a plan and pay, then sign in here with the same account.") },
        )
    }
}

/** The Unlock button's label. */
@Composable
internal fun RowScope.UnlockButtonContent() {
    Icon(Icons.Rounded.Star, null, Modifier.padding(end = 6.dp))
    Text("Get Premium", fontWeight = FontWeight.Bold)
}

/** The activation button's label. */
@Composable
internal fun RowScope.OutlinedButtonContent() {
    Text("Activate premium code", fontWeight = FontWeight.SemiBold)
}

/** The premium lineup's size ("3") over its count line (premiumCountLabel); no number when unknown. */
@Composable
internal fun PremiumCountBox(count: Int?, gold: Color, orange: Color, centered: Boolean) {
    Column(
        Modifier.fillMaxWidth().background(gold.copy(alpha = .08f), RoundedCornerShape(12.dp))
            .border(1.dp, orange.copy(alpha = .35f), RoundedCornerShape(12.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        if (count != null) Text("$count", color = gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(premiumCountLabel(count), color = gold, fontSize = 12.sp)
    }
}
