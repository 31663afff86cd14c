/*
 * Drives the phone catalog through the UI, mostly as a guest against the local backend's catalog
 * of 14 channels, 3 of them premium. Each test launches MainActivity with App and checks what
 * shows on screen. Tests cover browsing and search, saved and recently watched lists that outlast
 * an activity restart, a load that fails while the backend is stopped, and a signed-in premium
 * account. A guest stays on the locked catalog, while the paid account sees premium unlocked.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone catalog through the app: browsing, search, saved and recent channels, a failed load. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The backend must run before launch, and "Quick Watch" shows once the guest's catalog has
     * loaded.
     */
    private fun guest(): App {
        Backend.ensureRunning()
        return App(rule).launch().click("Continue as guest").waitFor("Quick Watch")
    }

    /**
     * Uses the first scrollable node, the Home list, to bring a row into view before waiting for
     * it.
     */
    private fun App.scrollHomeTo(text: String): App {
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        return waitFor(text)
    }

    @Test
    fun guestBrowsesHomeLiveCategoryAndSearch() {
        val app = guest()
        // React can't load here: its failure switches to the native catalog and clears the marker.
        assertTrue(app.activity().nativeCatalogRecovery)
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bhoom", Context.MODE_PRIVATE)
        // The startup marker must be gone after the switch to the native catalog.
        assertFalse(prefs.contains("react_startup_pending_v87"))
        // Home: the first home slide, the locked-premium banner, then the rows.
        assertTrue(app.shows("Harbor News 24") && app.shows("Premium channels are locked"))
        app.scrollHomeTo("Recently added").scrollHomeTo("Tamil")

        // 14 in all, split into 3 premium and 11 free.
        app.click("Live").waitFor("14 channels")
        app.click("Premium").waitFor("3 Premium channels available").waitFor("3 channels")
        assertTrue(app.shows("Locked"))
        app.click("Free").waitFor("11 channels")

        // Picking a language lists only its channels.
        app.click("Category").click("Hindi").waitFor("Channels").waitFor("4 channels")
        app.back().waitFor("Languages").click("Genres").waitFor("Sports")

        // Search filters by name, and the language chip narrows it further.
        app.click("Search").type("Search channels", "news").waitFor("Harbor News 24")
        assertTrue(app.shows("Kolkata Khobor") && !app.shows("Stadium One"))
        app.click("Hindi").waitFor("Metro Headlines")
        assertFalse(app.shows("Harbor News 24"))

        // Back closes the search, returns Home, then asks before leaving.
        app.back().back().waitFor("Quick Watch").back().waitFor("Stay")
        // The exit prompt must put focus on Stay, so a stray confirm keeps the app open.
        rule.onNode(hasText("Stay") and isFocused()).assertExists()
        app.click("Stay")
        assertFalse(app.shows("Exit BHOOM TV?"))
        app.back().click("Exit")
        assertTrue(app.activity().isFinishing)
    }

    @Test
    fun savedAndRecentChannelsSurviveARestart() {
        val app = guest()
        app.click("Live").click("Save Tiny Toons Club").click("Jungle Tales Junior")
        // Closing the scenario destroys the activity, so the next launch can only see saved state.
        app.scenario.close()

        val again = App(rule).launch().click("Continue as guest").waitFor("Quick Watch")
        again.click("Saved").waitFor("1 saved").waitFor("Tiny Toons Club")
        again.click("Profile").waitFor("1 watched").click("Recently watched").waitFor("1 recently watched").waitFor("Jungle Tales Junior")
        again.click("Saved").click("Remove Tiny Toons Club").waitFor("0 saved")
        assertFalse(again.shows("Tiny Toons Club"))
    }

    @Test
    fun failedLoadShowsTheProblemAndRetryLoads() {
        Backend.ensureRunning()
        AndroidKeyStoreStandIn.install()
        // Fetches catalog headers while the backend runs, which caches the catalog token the app
        // will reuse.
        CatalogSecurity.headers()
        // With the backend stopped, the first load fails to connect.
        Backend.stop()
        val app = App(rule).launch().click("Continue as guest").waitFor("Unable to connect")
        // The restarted stand-in no longer knows the cached catalog token and refuses it once.
        Backend.ensureRunning()
        // The first retry is refused once because of the stale token.
        app.click("Retry").waitFor("Channel access unavailable")
        // The second retry loads the catalog, and the retry button goes away.
        app.click("Retry").waitFor("Quick Watch")
        assertFalse(app.shows("Retry"))
    }

    @Test
    fun verifiedPremiumAccountGetsTheUnlockedCatalog() {
        val email = Backend.freshAccount("catalog")
        Backend.markPaid(email)
        val app = App(rule).launch()
        // The app starts on the sign-in screen, so the account signs in directly.
        app.type("Email", email).type("Password", Backend.freshPassword).click("Sign in").waitFor("Quick Watch")
        app.click("Live").click("Premium").waitFor("3 channels")
        assertTrue(app.shows("Premium access active"))
        assertFalse(app.shows("Locked"))
    }
}
