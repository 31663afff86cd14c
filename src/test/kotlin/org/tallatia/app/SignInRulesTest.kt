/*
 * Checks the sign-in rules: the input checks, refusal of expired codes, how often
 * SubscriptionClient asks Backend whether Google and email sign-in are available, and which
 * refresh failures clear the saved token. Tests edit Backend's saved state to create each
 * condition and move time with ShadowSystemClock instead of sleeping. Request counts come from
 * Backend's log, so most checks compare against a starting count.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The rules the sign-in jobs rest on: field checks, code expiry, the option throttle, revocation. */
@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun fieldChecks() {
        // Surrounding spaces are trimmed. The cases refuse a missing @, a domain without a dot,
        // inner spaces and a second @.
        assertTrue(emailInputValid(" viewer@example.com "))
        listOf("", "viewer", "viewer@example", "a b@example.com", "a@b@example.com").forEach { assertFalse(it, emailInputValid(it)) }
        assertEquals("Enter your password.", passwordInputError(""))
        assertEquals("Password must be at least 8 characters.", passwordInputError("seven77"))
        // Both bounds count UTF-8 bytes: four 'ä' are 4 characters but 8 bytes and pass, while 36
        // 'ä' plus x make 73 bytes and fail.
        assertNull(passwordInputError("ääää"))
        assertNull(passwordInputError("x".repeat(72)))
        assertEquals("Password must be at most 72 bytes.", passwordInputError("ä".repeat(36) + "x"))
    }

    @Test
    fun anExpiredEmailCodeIsRefused() {
        Backend.ensureRunning()
        val app = App(rule).launch()
        app.click("Login with Email OTP").type("Email address", "viewer@example.com").click("Send verification code").waitFor("6-digit code")
        // The stand-in's codes last 5 minutes: this one is made older than that.
        val past = System.currentTimeMillis() / 1000 - 1
        Backend.editState { s ->
            val codes = s.getJSONArray("codes")
            for (i in 0 until codes.length()) codes.getJSONObject(i).put("expires", past)
        }
        app.type("6-digit code", Backend.latestCode("viewer@example.com")).click("Verify & sign in")
        app.waitFor("Code expired or already used. Request a new code.")
        assertEquals("", context.getSharedPreferences("bhoom_subscription", Context.MODE_PRIVATE).getString("token", ""))
    }

    @Test
    fun availabilityChecksWait120sAfterASuccessAnd3sAfterAFailure() {
        Backend.ensureRunning()
        val client = SubscriptionClient(context)
        val checks = listOf("social_status", "email_auth_status")
        fun load(force: Boolean = false) = runBlocking { client.loadGoogleAvailability(force); client.loadEmailAvailability(force) }
        // The trailing space keeps one action name from also matching a longer one.
        fun sent() = checks.map { c -> Backend.requests().count { "action=$c " in it } }
        // Moves the shadow clock that the client's throttle reads, so no real time passes.
        fun after(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(seconds * 1000))

        val first = sent()
        load()
        // A success holds for 120 s: at 119 s nothing is sent, and at 121 s both checks go out
        // again. A forced load ignores the wait.
        assertEquals(first.map { it + 1 }, sent())
        after(119); load()
        assertEquals(first.map { it + 1 }, sent())
        after(2); load()
        assertEquals(first.map { it + 2 }, sent())
        load(force = true)
        assertEquals(first.map { it + 3 }, sent())
        assertEquals(true, client.googleAvailability)

        Backend.stop()
        // With Backend stopped, both checks fail and set their failed flags. After a failure only
        // 3 s must pass, so 2 s sends nothing and 4 s in total sends again.
        after(121); load()
        assertTrue(client.googleAvailabilityFailed && client.emailAvailabilityFailed)
        Backend.ensureRunning()
        after(2); load()
        // Counts are absolute here because the restarted Backend's log starts empty.
        assertEquals(listOf(0, 0), sent())
        after(2); load()
        assertEquals(listOf(1, 1), sent())
        assertFalse(client.googleAvailabilityFailed || client.emailAvailabilityFailed)
    }

    @Test
    fun revocationRepliesEndTheSessionOtherFailuresKeepIt() {
        Backend.ensureRunning()
        val client = SubscriptionClient(context)
        // Must already be saved once the client exists. Logins made with it count as this device.
        val device = context.getSharedPreferences("bhoom_subscription", Context.MODE_PRIVATE).getString("device", null)!!
        fun refreshFails(): String? = runBlocking { runCatching { client.refreshAccount() }.exceptionOrNull()?.message }
        val cases = listOf<Pair<String, (org.json.JSONObject) -> Unit>>(
            "Session expired or revoked. Sign in again." to { s -> s.put("sessions", org.json.JSONArray()) },
            "Session expired. Sign in again." to { s -> s.getJSONArray("sessions").getJSONObject(0).put("last_seen", 1) },
            "Account blocked." to { s -> Backend.account(s, "viewer@example.com")!!.put("blocked", true) },
        )
        // Each case starts from a fresh valid session, confirms a refresh works, then applies one
        // state change. The reply's message must surface and the token must be cleared.
        for ((message, change) in cases) {
            Backend.endSessions()
            client.saveToken(Phone.login("viewer@example.com", "viewer-pass-1", device))
            assertNull(refreshFails())
            Backend.editState(change)
            assertEquals(message, refreshFails())
            assertEquals(message, "", client.token)
        }
        // Unblocks the account so later cases fail only for their own reason.
        Backend.editState { Backend.account(it, "viewer@example.com")!!.put("blocked", false) }
        // A session made for another device.
        client.saveToken(Phone.login("family@example.com", "family-pass-1", "family-phone"))
        // A session for another device is refused and clears the token, like a revocation.
        assertEquals("Invalid device or blocked account.", refreshFails())
        assertEquals("", client.token)
        // A stand-in that does not answer leaves the session in place.
        client.saveToken(Phone.login("family@example.com", "family-pass-1", device))
        Backend.stop()
        assertTrue(refreshFails() != null)
        assertTrue(client.token.isNotBlank())
        // Restarted so later tests find Backend running.
        Backend.ensureRunning()
    }
}
