/*
 * Drives the sign-in screens end to end under Robolectric: each test launches the app through the
 * `App` helper against `Backend`, types into labelled fields, clicks by visible text and waits for
 * the screen's or the server's messages. A successful sign-in is judged by a non-blank `token` in
 * the `bhoom_subscription` preferences followed by the "Welcome Back" screen going away. The TV
 * tests read the pairing code off the screen and approve it through `Phone`, so the TV and the
 * phone act on the same code in turn. One test stops `Backend` to check the offline state and its
 * retry.
 */
package org.tallatia.app

import android.content.Context
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs, used through the app as a signed-out user on a phone or a TV. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Empty rule: it launches no activity itself; `App(rule).launch` creates the activity the
     * finders then search.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so every read fetches the preferences again from the current application context
     * instead of holding one captured at construction.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bhoom_subscription", Context.MODE_PRIVATE)

    /**
     * Order matters: `Backend` is ensured running and `endSessions` is called before the launch,
     * so the app's first requests go to a running server.
     */
    private fun start(tv: Boolean = false): App {
        Backend.ensureRunning()
        Backend.endSessions()
        return App(rule).launch(tv)
    }

    private fun App.signedIn() {
        // A missing `token` reads as the empty default, and `orEmpty` covers a stored null, so
        // only a non-blank value ends the 20 second wait; the 5 second wait then needs the sign-in
        // screen gone as well.
        rule.waitUntil(20_000) { prefs.getString("token", "").orEmpty().isNotBlank() }
        rule.waitUntil(5_000) { !shows("Welcome Back") }
    }

    @Test
    fun guestModeEndsWithALaterSignIn() {
        val app = start().waitFor("Continue as guest")
        lateinit var client: SubscriptionClient
        // Replaces the launched content with `LaunchAuthGate` around a plain text, so the gate's
        // reaction to the stored token can be watched on its own.
        app.scenario.onActivity {
            client = SubscriptionClient(it)
            it.setContent { LaunchAuthGate(client, false) { Text("App content") } }
        }
        app.click("Continue as guest").waitFor("App content")
        app.scenario.onActivity { client.saveToken("session") }
        // Lets the gate recompose with the saved token before it is cleared; without this both
        // writes could fall into one frame and the gate might never see a signed-in state.
        rule.waitForIdle()
        app.scenario.onActivity { client.saveToken("") }
        // Clearing the token to an empty string puts the gate back on the sign-in screen.
        app.waitFor("Welcome Back")
    }

    @Test
    fun emailAndPasswordWithTheCodesChecksAndTheServersMessage() {
        val app = start()
        // With both fields empty the email check is the one reported.
        app.click("Sign in").waitFor("Enter a valid email address.")
        // A valid email with a five-character password fails the app's own eight-character minimum
        // before any request is sent.
        app.type("Email", "viewer@example.com").type("Password", "short").click("Sign in").waitFor("Password must be at least 8 characters.")
        // A long enough but wrong password gets past the local checks, so this message comes back
        // from the server.
        app.type("Password", "wrong-pass-1").click("Sign in").waitFor("Incorrect email or password.")
        app.type("Password", "viewer-pass-1").click("Sign in").signedIn()
    }

    @Test
    fun registerWithACodeFromTheOutbox() {
        // `nanoTime` gives each run an address that has not been registered before.
        val email = "new-${System.nanoTime()}@example.com"
        val app = start().click("Create account")
        app.type("Email", email).type("Password", "new-pass-1").type("Confirm password", "new-pass-1")
        // Sending the code before ticking the terms box is refused with the terms message.
        app.click("Send Verification OTP").waitFor("Please accept the Terms & Conditions and Privacy Policy.")
        app.click("I accept the Terms & Conditions and Privacy Policy").click("Send Verification OTP").waitFor("Verify your email")
        val code = Backend.latestCode(email)
        // Types a code that surely differs from the real one (`111111` if the real one is
        // `000000`, otherwise `000000`); one wrong try leaves the count at 4.
        app.type("OTP", if (code == "000000") "111111" else "000000").click("Verify and create account").waitFor("Incorrect code. 4 tries left.")
        app.type("OTP", code).click("Verify and create account").signedIn()
    }

    @Test
    fun emailCodeSignIn() {
        val app = start().click("Login with Email OTP")
        app.type("Email address", "family@example.com").click("Send verification code").waitFor("6-digit code")
        app.type("6-digit code", Backend.latestCode("family@example.com")).click("Verify & sign in").signedIn()
    }

    @Test
    fun passwordResetByEmailCode() {
        val email = Backend.freshAccount("reset")
        val app = start().click("Forgot password?")
        app.type("Email address", email).click("Send verification code").waitFor("6-digit code")
        app.type("6-digit code", Backend.latestCode(email)).type("New password", "new-pass-2").type("Confirm new password", "new-pass-2")
        app.click("Reset password").waitFor("Password reset. Sign in with your new password.")
        app.type("Email", email).type("Password", "new-pass-2").click("Sign in").signedIn()
    }

    @Test
    fun googleSignInThroughTheStandIn() {
        // With no `google.account` system property set, the first attempt finds no linked account.
        val app = start().click("Continue with Google").waitFor("Google account not linked")
        System.setProperty("google.account", "family@gmail.example")
        // The `finally` clears the property even if the sign-in fails, so later tests start with
        // no Google account set.
        try {
            app.click("Continue with Google").signedIn()
        } finally {
            System.clearProperty("google.account")
        }
    }

    @Test
    fun activationClaimIsCheckedThenRefused() {
        val app = start().click("Activate Premium Code")
        // The code here has three groups; with all three fields filled, Activate still stays
        // disabled.
        app.type("Email", "viewer@example.com").type("Activation code", "btv-0a1b2c-3d4e5f").type("Account password", "viewer-pass-1")
        val activate = rule.onNode(hasText("Activate") and hasClickAction())
        activate.assertIsNotEnabled()
        // A leading space and lowercase letters are accepted: the field shows the five-group code
        // trimmed and upper-cased, and only then is Activate enabled.
        app.type("Activation code", " btv-0a1b2c-3d4e5f-a1b2c3-ffffff").waitFor("BTV-0A1B2C-3D4E5F-A1B2C3-FFFFFF")
        activate.assertIsEnabled()
        // A well-formed code the server does not know is refused with this message.
        app.click("Activate").waitFor("Activation code not recognised. Check the code and try again.")
    }

    /**
     * Matches any node whose text includes a value shaped as five upper-case letters or digits, a
     * dash, then five more.
     */
    private val tvCode = SemanticsMatcher("a TV code") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[A-Z0-9]{5}-[A-Z0-9]{5}").matches(it.text) } }

    private fun App.approveFromPhone(token: String): JSONObject {
        // Waits up to 20 seconds for the code to appear, because the pairing screen shows it only
        // after its request returns.
        rule.waitUntil(20_000) { rule.onAllNodes(tvCode).fetchSemanticsNodes().isNotEmpty() }
        val code = rule.onAllNodes(tvCode).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
        // Posts the on-screen code with the phone user's token and returns the server's JSON
        // reply, whose `message` the callers check.
        return Phone.post("tvqr_approve", "code" to code, token = token)
    }

    @Test
    fun tvQrSignInApprovedFromAPhone() {
        val app = start(tv = true).click("Sign in with QR code").waitFor("Scan to approve TV login")
        // Cancel returns to the login page with the remote's focus back on the QR option.
        app.click("Cancel").waitFor("Welcome Back")
        // Focus may move a frame after the page appears, so the focus assert is retried inside
        // `runCatching` until it passes or 5 seconds run out.
        rule.waitUntil(5_000) { runCatching { rule.onNode(hasText("Sign in with QR code") and hasClickAction()).assertIsFocused() }.isSuccess }
        // DPAD center on the refocused option opens the QR page again, which shows that focus
        // really landed there.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).waitFor("Scan to approve TV login")
        // A phone whose account has no free device slot: the TV shows the limit screen.
        Phone.login("family@example.com", "family-pass-1", "family-tablet")
        val family = Phone.login("family@example.com", "family-pass-1")
        assertTrue(app.approveFromPhone(family).getString("message").startsWith("Device limit reached."))
        // Try again gets a fresh code, which `approveFromPhone` reads again for the second
        // approval.
        app.until { app.shows("Device Limit Reached") }.click("Try again")
        // A different account with room for the TV gets the approval message.
        assertEquals("TV login approved. Return to your TV.", app.approveFromPhone(Phone.login("viewer@example.com", "viewer-pass-1")).getString("message"))
        app.until { app.shows("TV Link Successful") }.click("Done")
        app.signedIn()
        // After Done the success screen must be gone.
        assertTrue(!app.shows("TV Link Successful"))
    }

    @Test
    fun signInOptionsRetryOnceTheStandInIsUp() {
        // Ensures `Backend` is running and then stops it, and the app is launched directly rather
        // than through `start`, so its first requests find no server.
        Backend.ensureRunning()
        Backend.stop()
        val app = App(rule).launch().waitFor("Retry")
        // While the server is unreachable, the Google and email-code options are disabled.
        rule.onNode(hasText("Continue with Google") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasText("Login with Email OTP") and hasClickAction()).assertIsNotEnabled()
        Backend.ensureRunning()
        app.click("Retry")
        // Retry disappears once the options load, and only then are the buttons checked.
        rule.waitUntil(10_000) { !app.shows("Retry") }
        rule.onNode(hasText("Continue with Google") and hasClickAction()).assertIsEnabled()
        rule.onNode(hasText("Login with Email OTP") and hasClickAction()).assertIsEnabled()
    }

    @Test
    fun policyLinksShowTheShippedTexts() {
        // Close must dismiss the privacy text before the Terms link can be reached.
        val app = start().click("Privacy").waitFor("What we collect")
        app.click("Close").click("Terms").waitFor("The service")
    }
}
