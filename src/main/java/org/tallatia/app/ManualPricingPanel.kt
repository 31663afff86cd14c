/*
 * Builds a pricing panel that shows a header naming the amount as additional or total, one or two
 * selectable price cards, and a hint while no price is picked. The highlighted card is read from
 * `selection`, but a tap writes to `selectedPricing`, so the highlight changes only when the
 * caller recomposes with the new value. Each card is enabled only when the panel is enabled and
 * that currency is ready. The USD card appears only when `showUsd` is set.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Amount header plus the INR / USD price choices of the manual premium request.
internal class ManualPricingPanel(
    private val c: ColorScheme,
    private val selection: PricingCurrency?,
    private val additional: Boolean,
    private val amount: Long,
    private val enabled: Boolean,
    private val inrReady: Boolean,
    private val selectedPricing: MutableState<PricingCurrency?>,
    private val showUsd: Boolean,
    private val usdAmount: Long?,
    private val usdRate: Long,
    private val usdReady: Boolean,
    private val usdError: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The background fades from a faint tint of the primary colour into the surface colour
        // behind the whole panel.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(c.primary.copy(alpha = 0.08f), c.surface))).padding(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Payments,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.primary,
                )
                // The same `amount` is shown in both cases; only the label changes with
                // `additional`.
                Text(
                    text = if (additional) "Additional amount" else "Total amount",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The minimum intrinsic height, together with `fillMaxHeight` on each card, makes both
            // cards as tall as the taller one. `selectableGroup` presents them to accessibility
            // services as one choice set.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).selectableGroup(),
            ) {
                val inrText = manualMoney(amount)
                PricingChoice(
                    label = "India",
                    amountText = inrText,
                    selected = selection == PricingCurrency.INR,
                    enabled = enabled && inrReady,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) {
                    // The tap does not change `selection` directly; the INR card shows as selected
                    // only after the caller passes `PricingCurrency.INR` back in.
                    selectedPricing.value = PricingCurrency.INR
                }
                if (showUsd) {
                    // A known USD amount always wins. Without one, a non-blank error or a zero or
                    // negative rate shows "Unavailable", and otherwise "Calculating…" is shown.
                    // For example, a null amount with no error and a positive rate reads
                    // "Calculating…".
                    val usdText = usdAmount?.let { manualUsd(it) } ?: if (usdError.value.isNotBlank() || usdRate <= 0L) "Unavailable" else "Calculating…"
                    PricingChoice(
                        label = "Intl",
                        amountText = usdText,
                        selected = selection == PricingCurrency.USD,
                        enabled = enabled && usdReady,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    ) {
                        selectedPricing.value = PricingCurrency.USD
                    }
                }
            }
            // The hint shows whenever no currency is chosen, even when only the INR card is
            // present.
            if (selection == null) {
                Text(
                    text = "Select a price to continue.",
                    color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
