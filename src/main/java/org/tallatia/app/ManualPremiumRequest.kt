/*
 * The subscription dialog's "payment" page (ManualPremiumRequest): the plan choice (months for a
 * renewal, devices for "add_devices"), the amount from the pricing of the purchase_intent reply
 * with its India / international price cards (ManualPricingPanel), then either a payment
 * request mailed to support (Indian pricing) or the international card checkout in the browser,
 * and the payment check. Amounts are minor units: paise for INR, cents for USD; usd_rate is the
 * paise in one US dollar.
 */
package org.tallatia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** An INR amount in paise as the price cards show it: ₹149, ₹149.5. */
internal fun manualMoney(paise: Long): String = "₹" + BigDecimal.valueOf(paise, 2).stripTrailingZeros().toPlainString()

/** A USD amount in cents: USD 1.78. */
internal fun manualUsd(cents: Long): String = "USD " + BigDecimal.valueOf(cents, 2).toPlainString()

/** One selectable price card; the selected one has a primary border. */
@Composable
internal fun PricingChoice(label: String, amountText: String, selected: Boolean, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The selected card gets a 2 dp primary border and a faint primary fill; unselected cards get
    // a 1 dp outline on the plain surface colour.
    val c = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) c.primary else c.outlineVariant),
        color = if (selected) c.primary.copy(alpha = 0.10f) else c.surface,
    ) {
        Column(Modifier.padding(10.dp)) {
            // Only the label dims when the card is disabled; the amount text keeps its colour.
            Text(label, style = MaterialTheme.typography.labelMedium, color = if (enabled) c.onSurface else c.onSurfaceVariant)
            Text(amountText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The payment amount in paise: a renewal costs months × (the monthly price + each device past the
 * first); added devices cost their monthly price for the months left of the paid period (at
 * least one).
 */
internal fun manualAmount(pricing: JSONObject?, account: JSONObject?, additional: Boolean, months: Int, devices: Int, nowMillis: Long): Long {
    // Without pricing the amount is 0, which keeps the India card disabled.
    if (pricing == null) return 0L
    val devicePrice = pricing.optLong("device_month_inr")
    // Renewal example: month_inr 14900, device_month_inr 5000, 3 months, 2 devices gives 3 ×
    // (14900 + 5000) = 59700 paise, shown as ₹597.
    if (!additional) return months * (pricing.optLong("month_inr") + (devices - 1) * devicePrice)
    // expires_at is multiplied by 1000 to compare with the millisecond clock; a missing account or
    // a past expiry leaves 0 ms left.
    val left = ((account?.optLong("expires_at") ?: 0L) * 1000 - nowMillis).coerceAtLeast(0L)
    // Rounds up to whole 30-day months: 45 days left gives 2, and 0 days still charges 1.
    val monthsLeft = ((left + MONTH_MILLIS - 1) / MONTH_MILLIS).coerceAtLeast(1L)
    // Only devices beyond the current limit are charged; for example, going from 1 to 3 devices
    // with 2 months left costs 2 × devicePrice × 2.
    return (devices - (account?.optInt("device_limit", 1) ?: 1)).coerceAtLeast(0) * devicePrice * monthsLeft
}

/**
 * A fixed 30-day month in milliseconds, used only for the months-left count.
 */
private const val MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000

@Composable
internal fun ManualPremiumRequest(
    client: SubscriptionClient,
    scope: CoroutineScope,
    purchaseKind: String,
    compact: Boolean,
    plansScroll: ScrollState,
    accountState: MutableState<JSONObject?>,
    page: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    googleBusy: MutableState<Boolean>,
    job: MutableState<Job?>,
) {
    val context = LocalContext.current
    val account = accountState.value
    // Pricing comes from the purchase options the client already holds; when they are null, the
    // month chips fall back to a single 1-month choice.
    val pricing = client.purchaseOptions?.optJSONObject("pricing")
    // Adding devices keeps the paid period, so its months are not chosen ("blocked").
    val additional = purchaseKind == "add_devices"
    // Without an account, the current limit counts as 1 device.
    val limit = account?.optInt("device_limit", 1) ?: 1
    // Keyed on purchaseKind, so switching between renewal and adding devices resets the months,
    // devices and currency choices; usdError and opening are not keyed and carry over.
    val months = remember(purchaseKind) { mutableIntStateOf(1) }
    // When adding devices, the default is one more than the limit, capped at 3; at a limit of 3 no
    // device chips appear, and the amount is 0.
    val devices = remember(purchaseKind) { mutableIntStateOf(if (additional) (limit + 1).coerceAtMost(3) else limit) }
    val selectedPricing = remember(purchaseKind) { mutableStateOf<PricingCurrency?>(null) }
    val usdError = remember { mutableStateOf("") }
    val opening = remember { mutableStateOf(false) }
    // Runs again each time purchaseKind changes.
    LaunchedEffect(purchaseKind) { subscriptionDialogPlansScroll(compact, plansScroll) }
    // Recomputed on every recomposition with the current time, so the months left follow the
    // clock.
    val amount = manualAmount(pricing, account, additional, months.intValue, devices.intValue, System.currentTimeMillis())
    val usdRate = pricing?.optLong("usd_rate") ?: 0L
    // This is a ceiling division into cents. Example: 59700 paise at usd_rate 8400 gives (5970000
    // + 8399) / 8400 = 711 cents, USD 7.11. It stays null while either value is 0, which disables
    // the international card.
    val usdAmount = if (usdRate > 0 && amount > 0) (amount * 100 + usdRate - 1) / usdRate else null
    Text(if (additional) "Add more devices" else "Premium plan", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Row(Modifier.fillMaxWidth().horizontalScroll(plansScroll), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (additional) for (count in limit + 1..3) {
            FilterChip(selected = devices.intValue == count, onClick = { devices.intValue = count }, label = { Text("$count devices") })
        } else {
            // Month choices are read from the pricing's months array in its own order.
            val choices = pricing?.optJSONArray("months")?.let { list -> (0 until list.length()).map { list.optInt(it) } } ?: listOf(1)
            for (count in choices) FilterChip(selected = months.intValue == count, onClick = { months.intValue = count }, label = { Text(if (count == 1) "1 month" else "$count months") })
        }
    }
    // Both buttons and both price cards are disabled while a subscription call runs (busy) or the
    // card checkout is being opened (opening).
    val idle = !busy.value && !opening.value
    ManualPricingPanel(
        MaterialTheme.colorScheme, selectedPricing.value, additional, amount, idle, amount > 0, selectedPricing,
        pricing?.has("usd_rate") == true, usdAmount, usdRate, usdAmount != null, usdError,
    )()
    if (usdError.value.isNotBlank()) Text(usdError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    // The main button is enabled only when this is non-null, so an unpicked or unpriced currency
    // blocks it.
    val chosen = selectedPricingAmount(selectedPricing.value, amount, usdAmount)
    Button(
        onClick = {
            val currency = selectedPricing.value ?: return@Button
            if (currency == PricingCurrency.USD) {
                // opening is set before the coroutine starts, so the buttons disable at once, and
                // a previous USD error is cleared.
                opening.value = true
                usdError.value = ""
                scope.launch {
                    startManualPremiumCheckout(client, purchaseKind, additional, usdAmount, context, months, devices, usdError, opening)
                    // The return hint is set only if the checkout left no error.
                    if (usdError.value.isBlank()) message.value = "Return after payment and tap Check payment."
                }
            } else runSubscription(scope, busy, message, googleBusy, job) {
                // Indian pricing is paid by arrangement with support: the request goes to its mailbox.
                val support = client.request("support_contact")
                val plan = if (additional) "add devices" else "renew, ${months.intValue} month(s)"
                // If no chosen amount exists, the block returns before any mail is composed.
                val body = "Account: ${account?.optString("email").orEmpty()}\nPlan: $plan, ${devices.intValue} device(s)\n" +
                    pricingRequestLines(currency, chosen ?: return@runSubscription)
                // ACTION_SENDTO with a mailto URI offers only email apps; trim drops the leading
                // space when the subject prefix is empty.
                context.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + support.optString("email")))
                        .putExtra(Intent.EXTRA_SUBJECT, "${support.optString("subject_prefix")} Premium request".trim())
                        .putExtra(Intent.EXTRA_TEXT, body)
                )
                message.value = "Return after payment and tap Check payment."
            }
        },
        enabled = idle && chosen != null,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (selectedPricing.value == PricingCurrency.USD) "Pay by card" else "Send payment request") }
    OutlinedButton(
        onClick = {
            runSubscription(scope, busy, message, googleBusy, job) {
                // The payment check is the same for both currencies; it is independent of the
                // selected card.
                val checked = client.checkPayment()
                // The account is replaced only when the reply carries one.
                checked.optJSONObject("account")?.let { accountState.value = it }
                // The dialog always moves to the account page after a check, whether or not a
                // payment was verified.
                page.value = "account"
                message.value = if (checked.optBoolean("verified")) "Payment verified. Subscription updated."
                else checked.optString("message").ifBlank { "No new payment verified." }
            }
        },
        enabled = idle,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Check payment") }
}
