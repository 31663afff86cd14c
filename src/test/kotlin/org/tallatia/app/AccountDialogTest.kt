package org.tallatia.app

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account dialog's jobs, each used through the app on a phone against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountDialogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val pass = "test-pass-1"

    /** One premium.php action sent by another device (a phone, or a TV when the id starts with "tv"). */
    private fun premium(action: String, device: String, token: String = "", vararg params: Pair<String, Any>): JSONObject {
        val c = URL("${BuildConfig.API_BASE_URL}/api/premium.php").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-BTV-Device-Type", if (device.startsWith("tv")) "tv" else "phone")
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        val body = JSONObject().put("action", action).put("device", device)
        params.forEach { (k, v) -> body.put(k, v) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode in 200..299) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** A new verified account (registered by a helper device, which then signs out). */
    private fun freshAccount(name: String): String {
        Backend.ensureRunning()
        val email = "$name-${System.nanoTime()}@example.com"
        val start = premium("registration_start", "helper-device-1", "", "email" to email, "password" to pass)
        val done = premium("registration_finish", "helper-device-1", "", "email" to email, "challenge" to start.getString("challenge"), "code" to Backend.latestCode(email))
        premium("sign_out", "helper-device-1", done.getString("token"))
        return email
    }

    private fun sessionsOf(email: String): Int {
        val state = JSONObject(File(Backend.state, "state.json").readText())
        val id = (0 until state.getJSONArray("accounts").length()).map { state.getJSONArray("accounts").getJSONObject(it) }
            .firstOrNull { it.getString("email") == email }?.getString("id") ?: return -1
        return (0 until state.getJSONArray("sessions").length()).count { state.getJSONArray("sessions").getJSONObject(it).getString("account") == id }
    }

    /** Waits until the control is enabled, scrolls it into view and clicks it (the last match when last is set: an alert's button). */
    private fun App.tap(text: String, last: Boolean = false): App {
        val matcher = (hasText(text) or hasContentDescription(text)) and hasClickAction() and isEnabled()
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val nodes = rule.onAllNodes(matcher)
        val node = if (last) nodes.onLast() else nodes[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
        return this
    }

    private fun App.waitForPart(text: String): App {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return this
    }

    /** The next activity the app started (an email or a browser page). */
    private fun App.started(): Intent {
        rule.waitUntil(20_000) { shadowOf(activity()).peekNextStartedActivity() != null }
        return shadowOf(activity()).nextStartedActivity
    }

    private fun App.signIn(email: String, password: String = pass): App =
        waitFor("Welcome Back").type("Email", email).type("Password", password).tap("Sign in")

    /** Opens the account dialog as the app offers it: a premium channel tapped without premium, then its locked dialog's action. */
    private fun App.openAccount(): App {
        waitFor("Quick Watch").tap("Live").tap("Premium").tap("Cricket Live Plus")
        rule.waitUntil(20_000) { shows("Sign in / Subscribe") || shows("Manage subscription") }
        return tap(if (shows("Manage subscription")) "Manage subscription" else "Sign in / Subscribe")
    }

    private fun startSignedIn(email: String, password: String = pass): App {
        Backend.ensureRunning()
        return App(rule).launch().signIn(email, password).openAccount().waitFor(email)
    }

    @Test
    fun membershipShowsStatusRefreshesAndEndsWithARevokedSession() {
        val email = freshAccount("member")
        val app = startSignedIn(email).waitFor("No active premium membership").waitFor("Devices: 1 of 2")
        Backend.markPaid(email)
        // With premium the tapped channel opens behind the dialog, whose button then reads "Watch channels".
        app.tap("Refresh membership").waitFor("Membership refreshed.").waitForPart("Premium active until ").waitFor("Watch channels")
        // Another device of the account removes this phone's session.
        val other = premium("login", "helper-device-2", "", "email" to email, "password" to pass).getString("token")
        val phone = premium("devices", "helper-device-2", other).getJSONArray("devices").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.first { !it.getBoolean("current") }.getString("id")
        }
        premium("device_remove", "helper-device-2", other, "device_id" to phone)
        app.tap("Refresh membership").waitFor("Welcome Back")
        assertEquals("", app.activity().getSharedPreferences("bhoom_subscription", 0).getString("token", null))
    }

    @Test
    fun guestSignsInFromTheDialog() {
        val email = freshAccount("guest")
        Backend.ensureRunning()
        val app = App(rule).launch().waitFor("Login with Email OTP").tap("Continue as guest").openAccount()
        // The stand-in's Google account is linked to no account.
        app.waitFor("Unlock Premium Channels").tap("Continue with Google").waitFor("Google account not linked")
        app.type("Email", email).type("Password", "wrong-pass-1").tap("Continue with email").waitFor("Unable to sign in")
        app.type("Password", pass).tap("Continue with email").waitFor(email).waitFor("Refresh membership")
    }

    @Test
    fun guestRegistersFromTheDialog() {
        Backend.ensureRunning()
        val email = "new-${System.nanoTime()}@example.com"
        val app = App(rule).launch().waitFor("Login with Email OTP").tap("Continue as guest").openAccount()
        app.tap("New here? Create an account").type("Email", email).type("Password (8-72 characters)", pass).tap("Create account")
        app.waitFor("Verify your email").type("OTP", Backend.latestCode(email)).tap("Verify and create account")
        app.waitFor(email).waitFor("Email verified")
    }

    @Test
    fun verifiesTheAccountEmail() {
        val app = startSignedIn("family@example.com", "family-pass-1")
        app.tap("Verify email address").tap("Send verification code").waitFor("6-digit code")
            .type("6-digit code", Backend.latestCode("family@example.com"))
        app.tap("Verify email").waitFor("Email verified.").waitFor("Email verified")
        assertFalse(app.shows("Verify email address"))
    }

    @Test
    fun linksAndUnlinksGoogle() {
        val email = freshAccount("google")
        System.setProperty("google.account", email)
        try {
            val app = startSignedIn(email)
            Backend.markPaid(email)
            app.tap("Refresh membership").waitFor("Watch channels")
            app.tap("Link Google Account").type("Account password", "wrong-pass-1").tap("Link Google Account").waitFor("Incorrect email or password.")
            app.type("Account password", pass).tap("Link Google Account").waitFor("Google account linked. You can now sign in with Google.")
            app.waitFor("Google account linked").tap("Unlink Google Account").type("Account password", pass).tap("Unlink Google Account")
            app.waitFor("Google account unlinked.").waitFor("Link Google Account")
        } finally {
            System.clearProperty("google.account")
        }
    }

    @Test
    fun activationCodeIsRefused() {
        val app = startSignedIn(freshAccount("code"))
        app.tap("Redeem activation code").waitFor("Enter the activation code from your receipt.")
        app.type("Activation code", "BTV-12345").tap("Redeem code").waitForPart("Activation code not recognised")
        app.tap("Back").waitFor("No active premium membership")
    }

    @Test
    fun approvesATvSignIn() {
        val email = freshAccount("tvlink")
        val tv = premium("tvqr_start", "tv-device-01")
        val app = startSignedIn(email)
        app.tap("Link a TV").type("TV code", tv.getString("code")).tap("Continue").tap("Approve TV login")
        app.waitFor("TV login approved. Return to your TV.").waitFor("Refresh membership")
        val poll = premium("tvqr_poll", "tv-device-01", "", "secret" to tv.getString("secret"))
        assertEquals("approved", poll.getString("status"))
        assertEquals(email, premium("account", "tv-device-01", poll.getString("token")).getString("email"))
    }

    @Test
    fun listsAndRemovesDevices() {
        val email = freshAccount("devices")
        val other = premium("login", "helper-device-3", "", "email" to email, "password" to pass).getString("token")
        val app = startSignedIn(email).tap("Manage devices")
        app.waitFor("Sign out this device").tap("Remove device").waitFor("Device removed.")
        rule.waitUntil(20_000) { !app.shows("Remove device") }
        assertEquals(1, sessionsOf(email))
        assertFalse(premium("account", "helper-device-3", other).optBoolean("success"))
    }

    @Test
    fun clearsTheLocalSessionAndSignsOut() {
        val email = freshAccount("signout")
        val app = startSignedIn(email).tap("Clear local session").waitFor("Welcome Back")
        // Only this phone forgot the session: the server still counts it.
        assertEquals(1, sessionsOf(email))
        app.signIn(email).openAccount().tap("Sign out").waitFor("Welcome Back")
        assertEquals(0, sessionsOf(email))
    }

    @Test
    fun deletesTheAccountWithItsPassword() {
        val email = freshAccount("delete")
        val app = startSignedIn(email).tap("Delete account…").tap("I understand")
        app.type("Account password", "wrong-pass-1").tap("Delete account").waitFor("Incorrect password.")
        app.type("Account password", pass).tap("Delete account").waitFor("Welcome Back")
        assertEquals(-1, sessionsOf(email))
    }

    @Test
    fun requestsPremiumChecksOutAndChecksThePayment() {
        val app = startSignedIn(freshAccount("pay"))
        app.tap("View premium plan").waitFor("Select a price to continue.").tap("India").tap("Send payment request")
        val mail = app.started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Requested amount: ₹198\n"))
        val checkout = app.tap("3 months").tap("Intl").tap("Pay by card").started()
        assertTrue(checkout.dataString!!.startsWith("https://app.premium-host.example/premium-checkout.php?session="))
        app.tap("Check payment").waitForPart("No captured payment yet.").waitFor("No active premium membership")
        app.tap("Payment history").waitFor("No payments yet.")
    }

    @Test
    fun cancelsAndKeepsAPaidMembership() {
        val email = freshAccount("cancel")
        val app = startSignedIn(email)
        Backend.markPaid(email)
        app.tap("Refresh membership").waitFor("Add more devices").waitFor("Watch channels")
        app.tap("Cancel Subscription").type("Reason (optional)", "Trying it out").tap("Cancel Subscription", last = true)
        app.waitForPart("Cancellation recorded. Premium stays active until").tap("Keep Membership")
        app.waitFor("Membership continuation recorded.").waitFor("Cancel Subscription")
        // The tapped channel opened with premium; "Watch channels" closes the dialog over it.
        app.tap("Watch channels").waitFor("Live now")
        assertFalse(app.shows("Refresh membership"))
    }
}
