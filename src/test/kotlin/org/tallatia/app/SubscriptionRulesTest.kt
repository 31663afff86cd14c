/*
 * Pure tests for the account dialog's helpers; no UI is started. `account` builds a `JSONObject`
 * from pairs in the shape the helpers read, and `now` is in epoch seconds to match `expires_at`.
 * Money values are in hundredths, and `manualAmount` combines the monthly and per-device prices
 * from a pricing object.
 */
package org.tallatia.app

import androidx.compose.runtime.mutableStateOf
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the account dialog's pages rest on. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    private fun account(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun expiryLabelIsTheDateInTheDeviceZoneOrADash() {
        val zone = TimeZone.getDefault()
        // The default zone is process-wide, so `finally` restores it for the other tests.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("Mar 1, 2027", account("expires_at" to 1_803_945_599L).expiryLabel())
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            // The same instant falls late in the UTC day, so the +05:30 offset pushes the label
            // one calendar day later.
            assertEquals("Mar 2, 2027", account("expires_at" to 1_803_945_599L).expiryLabel())
            // An expiry of 0 and a missing expiry both show a dash.
            assertEquals("—", account("expires_at" to 0).expiryLabel())
            assertEquals("—", JSONObject().expiryLabel())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun premiumNeedsAnActiveAccountWithTimeLeftOrLifetime() {
        // Premium needs `active` true plus either an expiry after now or `lifetime`; an expired or
        // inactive account, or null, has none.
        assertTrue(hasActivePremium(account("active" to true, "expires_at" to now + 3600)))
        assertTrue(hasActivePremium(account("active" to true, "lifetime" to true)))
        assertFalse(hasActivePremium(account("active" to true, "expires_at" to now - 60)))
        assertFalse(hasActivePremium(account("active" to false, "expires_at" to now + 3600)))
        assertFalse(hasActivePremium(null))
    }

    @Test
    fun pricingSelectionAndAmounts() {
        // Returns the amount for the chosen currency, or null when no currency is chosen or the
        // chosen amount is null or zero.
        assertEquals(15000L, selectedPricingAmount(PricingCurrency.INR, 15000, 179))
        assertEquals(179L, selectedPricingAmount(PricingCurrency.USD, 15000, 179))
        assertNull(selectedPricingAmount(PricingCurrency.USD, 15000, null))
        assertNull(selectedPricingAmount(PricingCurrency.INR, 0, 179))
        assertNull(selectedPricingAmount(null, 15000, 179))
        // 15050 hundredths shows as ₹150.5 with the trailing zero dropped, while USD always shows
        // two decimals; an amount of 0 throws.
        assertEquals("Pricing type: Indian pricing\nRequested amount: ₹150.5\n", pricingRequestLines(PricingCurrency.INR, 15050))
        assertEquals("Pricing type: International pricing\nRequested amount: USD 150.00\n", pricingRequestLines(PricingCurrency.USD, 15000))
        assertThrows(IllegalArgumentException::class.java) { pricingRequestLines(PricingCurrency.INR, 0) }
        assertEquals("₹149", manualMoney(14900))
        assertEquals("USD 1.78", manualUsd(178))
        val pricing = account("month_inr" to 14900, "device_month_inr" to 4900)
        // A renewal: months × (monthly price + each device past the first).
        assertEquals(3 * (14900L + 4900), manualAmount(pricing, null, false, 3, 2, 0))
        // Added devices: their price for each month left, a part month counting whole.
        val paid = account("device_limit" to 1, "expires_at" to 45L * 86_400)
        // An expiry 45 days after time zero, checked at time 0, counts two months of one added
        // device: 2 × 4900; the last argument is in milliseconds while `expires_at` is in seconds.
        assertEquals(2 * 4900L, manualAmount(pricing, paid, true, 1, 2, 0))
        // Checked 44 days in, one day is left, which counts as a whole month: 4900.
        assertEquals(4900L, manualAmount(pricing, paid, true, 1, 2, 44L * 86_400_000))
        // Without a pricing object the amount is 0.
        assertEquals(0L, manualAmount(null, paid, true, 1, 2, 0))
    }

    @Test
    fun signInChecksMarkTheFieldsTheErrorBoxReads() {
        val loginFailed = mutableStateOf(true)
        val emailInvalid = mutableStateOf(false)
        val passwordError = mutableStateOf<String?>(null)
        val message = mutableStateOf("old")
        fun check(email: String, password: String) =
            subscriptionDialogValidateAuth(loginFailed, emailInvalid, passwordError, message, mutableStateOf(email), mutableStateOf(password))
        // A failed check clears `loginFailed` and `message` and sets the field errors the error
        // box reads.
        assertFalse(check("viewer@example", "short"))
        assertTrue(emailInvalid.value)
        assertEquals("Password is too short!", passwordError.value)
        assertFalse(loginFailed.value)
        assertEquals("", message.value)
        // 37 characters of a non-ASCII letter are already reported as too long.
        assertFalse(check("viewer@example.com", "ä".repeat(37)))
        assertEquals("Password is too long!", passwordError.value)
        // The email is accepted with surrounding spaces, and a passing check clears the password
        // error.
        assertTrue(check(" viewer@example.com ", "viewer-pass-1"))
        assertNull(passwordError.value)
    }
}
