/*
 * Renders the guest-facing top of a sign-in screen: a gold "Unlock Premium Channels" banner, then
 * a QR-login button on TV, and a Google sign-in button with an email divider when Google sign-in
 * is enabled. GuestIntro gets every layout flag, color and shared MutableState from its caller. It
 * is invoked with the caller's ColumnScope, so it emits its children straight into that column.
 * Its buttons only write shared state or pass Google sign-in work to runSubscription, and the caller sees
 * those changes when it recomposes.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Keeps no state of its own: busy, page, message and the error flags all belong to the caller, so
 * any value written here is seen by the rest of the screen.
 */
internal class GuestIntro(private val compactMobileGuest: Boolean, private val gold: Color, private val authShape: RoundedCornerShape, private val compactTvGuest: Boolean, private val tv: Boolean, private val googleEnabled: Boolean, private val coroutineScope: CoroutineScope, private val context: Context, private val client: SubscriptionClient, private val errorRequester: BringIntoViewRequester, private val authColors: ColorScheme, private val busy: MutableState<Boolean>, private val page: MutableState<String>, private val loginFailed: MutableState<Boolean>, private val emailInvalid: MutableState<Boolean>, private val passwordError: MutableState<String?>, private val message: MutableState<String>, private val googleBusy: MutableState<Boolean>, private val password: MutableState<String>, private val account: MutableState<JSONObject?>, private val job: MutableState<Job?>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // There are three banner variants. Compact mobile gets a horizontal row with a boxed icon
        // and short copy. Every other case gets a centred column, where compactTvGuest cuts the
        // padding from 14 to 10 dp, the icon from 28 to 20 dp, and titleLarge down to titleMedium.
        if (compactMobileGuest) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(gold.copy(alpha = 0.08f), authShape)
                    .border(1.dp, gold.copy(alpha = 0.45f), authShape)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(gold.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.Star, null, Modifier.size(24.dp), tint = gold)
                }
                // weight(1f) gives the text whatever width remains beside the 40 dp icon box, so
                // long copy wraps instead of squeezing the icon.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Unlock Premium Channels", color = gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text("Sign in or subscribe to enjoy Premium.", color = authColors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(gold.copy(alpha = 0.09f), authShape)
                .border(1.dp, gold.copy(alpha = 0.65f), authShape)
                .padding(if (compactTvGuest) 10.dp else 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Icon(Icons.Rounded.Star, null, Modifier.size(if (compactTvGuest) 20.dp else 28.dp), tint = gold)
            Text(
                "Unlock Premium Channels",
                color = gold,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = if (compactTvGuest) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge
            )
            Text("Sign in to your subscriber account or contact support to subscribe.", color = authColors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
        if (tv) {
            // QR login is reached only by switching page to "tvqr". The button is disabled while
            // busy, so the page cannot change during an auth run.
            Button(onClick = { page.value = "tvqr" }, modifier = Modifier.fillMaxWidth().tvAccountFocus(tv, 12, !compactTvGuest), shape = RoundedCornerShape(12.dp), enabled = !busy.value) { Icon(Icons.Rounded.QrCodeScanner, null); Text("Scan QR to login") }
        }
        if (googleEnabled) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth().tvAccountFocus(tv, 12),
                shape = RoundedCornerShape(12.dp),
                enabled = !busy.value,
                onClick = {
                    if (busy.value) return@OutlinedButton
                    clearSubscriptionDialogAuthError(loginFailed, emailInvalid, passwordError, message)
                    runSubscription(coroutineScope, busy, message, googleBusy, job) {
                        GuestIntroSignIn(context, client, googleBusy, password, account)()
                    }
                }
            ) {
                Text("Continue with Google", fontWeight = FontWeight.SemiBold)
            }
            // The notice appears only while message holds text that isUnlinkedGoogleNotice
            // accepts. Because the LaunchedEffect is keyed on message.value, the scroll runs again
            // only when that text changes, not on every recomposition.
            if (isUnlinkedGoogleNotice(message.value)) {
                // Attaching errorRequester lets scrollToError bring the notice on screen. The
                // polite live region has accessibility services announce it without cutting off
                // current speech.
                CompactGoogleLinkNotice(Modifier.bringIntoViewRequester(errorRequester).semantics { liveRegion = LiveRegionMode.Polite })
                LaunchedEffect(message.value) { GuestIntroScrollIntoView(compactTvGuest, errorRequester)(this) }
            }
            // Compact mobile puts the label between two dividers. The full layout shows a plain
            // centred label, and compact TV leaves the label out.
            if (compactMobileGuest) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    HorizontalDivider(Modifier.weight(1f), color = authColors.outlineVariant)
                    Text("OR CONTINUE WITH EMAIL", color = authColors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    HorizontalDivider(Modifier.weight(1f), color = authColors.outlineVariant)
                }
            } else if (!compactTvGuest) Text(
                "OR CONTINUE WITH EMAIL",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = with(columnScope) { Modifier.align(Alignment.CenterHorizontally) }
            )
        }
    }
}
