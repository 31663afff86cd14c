/*
 * Drives the account dialog end to end through MainActivity under Robolectric, against the local
 * backend that Backend.ensureRunning starts. Most tests make their own account with
 * Backend.freshAccount, so one test's sessions and payments do not touch another's. startSignedIn
 * launches the app, signs in, opens the dialog from a locked premium channel and waits for the
 * email to show. Tests then click dialog actions and check the screen, the backend's state.json
 * (through sessionsOf), or a second device driven by Phone. Backend.markPaid changes server state
 * behind the app, so tests press "Refresh membership" before they expect premium text.
 */
package org.tallatia.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account dialog's jobs, each used through the app on a phone against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountDialogTest {
    /**
     * An empty rule, because App.launch starts MainActivity itself; the rule is only used to find
     * nodes and to wait.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The password every Backend.freshAccount is registered with, so signIn can default to it.
     */
    private val pass = Backend.freshPassword

    /**
     * Counts the server sessions of an account by reading the backend's saved state. It returns -1
     * when no account has that email (as after deletion), otherwise the number of sessions whose
     * "account" equals the account id, e.g. 1 with only this phone signed in and 0 after sign-out.
     */
    private fun sessionsOf(email: String): Int {
        // The file is read at call time, so the count reflects what the backend last saved.
        val state = JSONObject(File(Backend.state, "state.json").readText())
        val id = Backend.account(state, email)?.getString("id") ?: return -1
        val sessions = state.getJSONArray("sessions")
        return (0 until sessions.length()).count { sessions.getJSONObject(it).getString("account") == id }
    }

    /**
     * Waits for the sign-in screen first, so the fields exist before anything is typed.
     */
    private fun App.signIn(email: String, password: String = pass): App =
        waitFor("Welcome Back").type("Email", email).type("Password", password).click("Sign in")

    /** Opens the account dialog as the app offers it: a premium channel tapped without premium, then its locked dialog's action. */
    private fun App.openAccount(): App {
        // Home, then the Live tab's Premium filter, then a premium channel: without premium,
        // tapping it opens the locked dialog.
        waitFor("Quick Watch").click("Live").click("Premium").click("Cricket Live Plus")
        // The locked dialog offers one of two actions, depending on the app's state; both are
        // waited for, up to 20 s.
        rule.waitUntil(20_000) { shows("Sign in / Subscribe") || shows("Manage subscription") }
        // Manage subscription is taken when both could match, otherwise Sign in / Subscribe.
        return click(if (shows("Manage subscription")) "Manage subscription" else "Sign in / Subscribe")
    }

    /**
     * Continues as a guest once the sign-in screen's Google and email checks have answered: a check
     * cut short by leaving the screen is not made again for two minutes, so the dialog would lack its options.
     */
    private fun App.continueAsGuest(): App {
        // Both buttons must exist and be enabled, which is how the test sees that both checks have
        // answered before it leaves the screen.
        rule.waitUntil(20_000) { listOf("Continue with Google", "Login with Email OTP").all { rule.onAllNodes(hasText(it) and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
        return click("Continue as guest")
    }

    /**
     * The backend must answer before launch, since the app's first requests go to it at start.
     */
    private fun startSignedIn(email: String, password: String = pass): App {
        Backend.ensureRunning()
        return App(rule).launch().signIn(email, password).openAccount().waitFor(email)
    }

    @Test
    fun membershipShowsStatusRefreshesAndEndsWithARevokedSession() {
        val email = Backend.freshAccount("member")
        // A new account has no premium and one session, this phone's, out of two allowed devices.
        val app = startSignedIn(email).waitFor("No active premium membership").waitFor("Devices: 1 of 2")
        // Sets paid_until a day ahead in the server state; the app only sees it on the next
        // refresh.
        Backend.markPaid(email)
        // With premium the tapped channel opens behind the dialog, whose button then reads "Watch channels".
        app.click("Refresh membership").waitFor("Membership refreshed.").waitFor("Premium active until ", substring = true).waitFor("Watch channels")
        // Another device of the account removes this phone's session.
        val other = Phone.login(email, pass, "helper-device-2")
        // The helper device lists the account's devices and takes the one that is not itself:
        // freshAccount's helper signed out, so that one is this phone.
        val phone = Phone.post("devices", token = other, device = "helper-device-2").getJSONArray("devices").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.first { !it.getBoolean("current") }.getString("id")
        }
        // Ends this phone's session from the other device.
        Phone.post("device_remove", "device_id" to phone, token = other, device = "helper-device-2")
        // The next refresh finds the session gone and sends the app back to sign-in.
        app.click("Refresh membership").waitFor("Welcome Back")
        // The stored token must be the empty string; a removed key would return null and fail the
        // check.
        assertEquals("", app.activity().getSharedPreferences("bhoom_subscription", 0).getString("token", null))
    }

    @Test
    fun guestSignsInFromTheDialog() {
        val email = Backend.freshAccount("guest")
        Backend.ensureRunning()
        // A guest reaches the dialog through the same locked channel, offered sign-in instead of
        // account details.
        val app = App(rule).launch().continueAsGuest().openAccount()
        // The stand-in's Google account is linked to no account.
        app.waitFor("Unlock Premium Channels").click("Continue with Google").waitFor("Google account not linked")
        // A wrong password leaves the dialog open with an error.
        app.type("Email", email).type("Password", "wrong-pass-1").click("Continue with email").waitFor("Unable to sign in")
        // The right password signs in from inside the dialog, which then shows the account.
        app.type("Password", pass).click("Continue with email").waitFor(email).waitFor("Refresh membership")
    }

    @Test
    fun guestRegistersFromTheDialog() {
        Backend.ensureRunning()
        // nanoTime makes the address new on every run, even when the backend's state from earlier
        // runs is kept.
        val email = "new-${System.nanoTime()}@example.com"
        val app = App(rule).launch().continueAsGuest().openAccount()
        // The password used is 11 characters long, inside the field's 8 to 72 range.
        app.click("New here? Create an account").type("Email", email).type("Password (8-72 characters)", pass).click("Create account")
        // Backend.latestCode reads the last code the backend wrote to its outbox for this address.
        app.waitFor("Verify your email").type("OTP", Backend.latestCode(email)).click("Verify and create account")
        app.waitFor(email).waitFor("Email verified")
    }

    @Test
    fun verifiesTheAccountEmail() {
        // This account is not made by freshAccount here, so it needs its own password.
        val app = startSignedIn("family@example.com", "family-pass-1")
        app.click("Verify email address").click("Send verification code").waitFor("6-digit code")
            .type("6-digit code", Backend.latestCode("family@example.com"))
        app.click("Verify email").waitFor("Email verified.").waitFor("Email verified")
        // Once the email is verified, the entry that offers verification is gone.
        assertFalse(app.shows("Verify email address"))
    }

    @Test
    fun linksAndUnlinksGoogle() {
        val email = Backend.freshAccount("google")
        // The property is set for the whole test and cleared in finally, so other tests in the
        // same JVM never see it.
        System.setProperty("google.account", email)
        try {
            val app = startSignedIn(email)
            Backend.markPaid(email)
            app.click("Refresh membership").waitFor("Watch channels")
            // A wrong password is refused, and linking does not happen.
            app.click("Link Google Account").type("Account password", "wrong-pass-1").click("Link Google Account").waitFor("Incorrect email or password.")
            app.type("Account password", pass).click("Link Google Account").waitFor("Google account linked. You can now sign in with Google.")
            // Unlinking asks for the password again, as linking did.
            app.waitFor("Google account linked").click("Unlink Google Account").type("Account password", pass).click("Unlink Google Account")
            app.waitFor("Google account unlinked.").waitFor("Link Google Account")
        } finally {
            System.clearProperty("google.account")
        }
    }

    @Test
    fun activationCodeIsRefused() {
        // The code typed is refused, so the membership stays unpaid.
        val app = startSignedIn(Backend.freshAccount("code"))
        app.click("Redeem activation code").waitFor("Enter the activation code from your receipt.")
        // Matched as a substring because the message goes on past these words.
        app.type("Activation code", "BTV-12345").click("Redeem code").waitFor("Activation code not recognised", substring = true)
        // Back returns to the account view with the status unchanged.
        app.click("Back").waitFor("No active premium membership")
    }

    @Test
    fun approvesATvSignIn() {
        val email = Backend.freshAccount("tvlink")
        // The TV starts the pairing first; a device id starting with "tv" makes Phone send the TV
        // device type, and the reply holds a code and a secret.
        val tv = Phone.post("tvqr_start", device = "tv-device-01")
        val app = startSignedIn(email)
        // The phone types the TV's code and approves the login.
        app.click("Link a TV").type("TV code", tv.getString("code")).click("Continue").click("Approve TV login")
        app.waitFor("TV login approved. Return to your TV.").waitFor("Refresh membership")
        // The TV polls with its secret, and its reply carries the status and a token.
        val poll = Phone.post("tvqr_poll", "secret" to tv.getString("secret"), device = "tv-device-01")
        assertEquals("approved", poll.getString("status"))
        // The token belongs to the account that approved it.
        assertEquals(email, Phone.post("account", token = poll.getString("token"), device = "tv-device-01").getString("email"))
    }

    @Test
    fun listsAndRemovesDevices() {
        val email = Backend.freshAccount("devices")
        // The second session exists before the app signs in, so the device list holds this phone
        // and helper-device-3.
        val other = Phone.login(email, pass, "helper-device-3")
        val app = startSignedIn(email).click("Manage devices")
        // "Sign out this device" marks the current entry; "Remove device" acts on the other one.
        app.waitFor("Sign out this device").click("Remove device").waitFor("Device removed.")
        // Waits until no remove button is left, so the list holds only this phone.
        rule.waitUntil(20_000) { !app.shows("Remove device") }
        assertEquals(1, sessionsOf(email))
        // The removed device's token is refused; optBoolean gives false when the success field is
        // missing.
        assertFalse(Phone.post("account", token = other, device = "helper-device-3").optBoolean("success"))
    }

    @Test
    fun clearsTheLocalSessionAndSignsOut() {
        val email = Backend.freshAccount("signout")
        // Clearing only forgets the token on the phone.
        val app = startSignedIn(email).click("Clear local session").waitFor("Welcome Back")
        // Only this phone forgot the session: the server still counts it.
        assertEquals(1, sessionsOf(email))
        // Sign out ends the session on the server too, so the count drops to 0.
        app.signIn(email).openAccount().click("Sign out").waitFor("Welcome Back")
        assertEquals(0, sessionsOf(email))
    }

    @Test
    fun deletesTheAccountWithItsPassword() {
        val email = Backend.freshAccount("delete")
        // The deletion form only appears after the warning is acknowledged.
        val app = startSignedIn(email).click("Delete account…").click("I understand")
        app.type("Account password", "wrong-pass-1").click("Delete account").waitFor("Incorrect password.")
        app.type("Account password", pass).click("Delete account").waitFor("Welcome Back")
        // -1 means the account itself is gone from the state.
        assertEquals(-1, sessionsOf(email))
    }

    @Test
    fun requestsPremiumChecksOutAndChecksThePayment() {
        val app = startSignedIn(Backend.freshAccount("pay"))
        // Choosing a price and sending the request starts a mail intent.
        app.click("View premium plan").waitFor("Select a price to continue.").click("India").click("Send payment request")
        val mail = app.started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Requested amount: ₹198\n"))
        // started() takes the next recorded intent, so the mail intent, already taken, is not
        // returned again; card payment opens the checkout URL.
        val checkout = app.click("3 months").click("Intl").click("Pay by card").started()
        assertTrue(checkout.dataString!!.startsWith("https://app.premium-host.example/premium-checkout.php?session="))
        // No payment was made, so checking finds nothing and the status stays unpaid.
        app.click("Check payment").waitFor("No captured payment yet.", substring = true).waitFor("No active premium membership")
        app.click("Payment history").waitFor("No payments yet.")
    }

    @Test
    fun cancelsAndKeepsAPaidMembership() {
        val email = Backend.freshAccount("cancel")
        val app = startSignedIn(email)
        Backend.markPaid(email)
        // With premium the dialog offers more devices and closes over the channel.
        app.click("Refresh membership").waitFor("Add more devices").waitFor("Watch channels")
        // The form's confirm button shares its label with the button that opened it, so last picks
        // the alert's button.
        app.click("Cancel Subscription").type("Reason (optional)", "Trying it out").click("Cancel Subscription", last = true)
        app.waitFor("Cancellation recorded. Premium stays active until", substring = true).click("Keep Membership")
        app.waitFor("Membership continuation recorded.").waitFor("Cancel Subscription")
        // The tapped channel opened with premium; "Watch channels" closes the dialog over it.
        app.click("Watch channels").waitFor("Live now")
        // The dialog is closed, so none of its actions remain on screen.
        assertFalse(app.shows("Refresh membership"))
    }
}
