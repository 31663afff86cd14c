/*
 * Picks the configured minor-unit amount for a chosen currency. It then formats that amount into
 * request text naming the pricing type.
 */
package org.tallatia.app

import java.math.BigDecimal

/** The configured amount for the given currency; a missing or non-positive amount gives null. */
fun selectedPricingAmount(currency: PricingCurrency?, inr: Long?, usd: Long?): Long? {
    val amount = when (currency) {
        PricingCurrency.INR -> inr
        PricingCurrency.USD -> usd
        null -> null
    }
    // A zero or negative configured amount counts as unset and yields null, the same as a missing
    // one.
    return amount?.takeIf { it > 0 }
}

/**
 * The currency-labelled request lines: the pricing type and the requested amount, given in
 * hundredths of the currency unit.
 */
fun pricingRequestLines(currency: PricingCurrency, amount: Long): String {
    // Throws IllegalArgumentException for zero or negative amounts.
    require(amount > 0)
    val value = BigDecimal.valueOf(amount, 2)
    // INR drops trailing zeros while USD keeps two decimals. For example, 15000 gives ₹150 and USD
    // 150.00, and 15050 gives ₹150.5.
    val label = if (currency == PricingCurrency.INR) "₹${value.stripTrailingZeros().toPlainString()}" else "USD ${value.toPlainString()}"
    return "Pricing type: ${if (currency == PricingCurrency.INR) "Indian pricing" else "International pricing"}\nRequested amount: $label\n"
}
