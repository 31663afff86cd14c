package org.tallatia.app

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV catalog through the app, started as a TV and driven by the remote. */
@RunWith(RobolectricTestRunner::class)
class TvCatalogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** A guest on the TV; the narrow start screen offers guest mode, then it grows to a TV's size. */
    private fun guest(wide: Boolean = true): App {
        Backend.ensureRunning()
        val app = App(rule).launch(tv = true).click("Continue as guest").waitFor("Featured")
        return if (wide) app.screen("w960dp-h540dp-land").settle(300) else app
    }

    private fun focus(vararg texts: String) =
        rule.onNode(texts.map { hasText(it) }.reduce { a, b -> a and b } and hasClickAction()).performSemanticsAction(SemanticsActions.RequestFocus)

    private fun App.press(vararg codes: Int): App { codes.forEach { key(it) }; return settle(300) }

    private fun focusedShows(text: String) = rule.onAllNodes(isFocused() and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun remoteMovesThroughTheGridOpensAndGoesBack() {
        val app = guest()
        // The hero slider holds the first focus; left and right change its slide.
        assertTrue(focusedShows("Harbor News 24"))
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focusedShows("Stadium One"))
        app.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focusedShows("Search channel"))
        // Right goes along the featured row and stays on its last tile.
        focus("Bollywood Nights")
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focusedShows("Tiny Toons Club"))
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focusedShows("Tiny Toons Club"))
        // Down reaches the channel grid's fifth column; right at the row's end goes to the next row.
        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focusedShows("Stadium One"))
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focusedShows("Cricket Live Plus"))
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focusedShows("Goal Arena"))
        // OK opens the channel through the open flow (the watch screen covers the grid, the channel
        // leads the recents); Back returns to the grid with focus on the tile it was opened from.
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(10_000) { !app.shows("Featured") }
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bhoom", Context.MODE_PRIVATE)
        assertEquals("7", prefs.getString("recent_channels", null))
        app.press(KeyEvent.KEYCODE_BACK).waitFor("Explore channels")
        rule.waitUntil(5_000) { focusedShows("Goal Arena") }
        app.click("Recent").waitFor("Recently watched").waitFor("1 channels")
        // Back leaves a tab for Home, then asks before leaving the app.
        app.press(KeyEvent.KEYCODE_BACK).waitFor("Featured")
        assertTrue(focusedShows("Harbor News 24"))
        app.press(KeyEvent.KEYCODE_BACK).waitFor("Exit BHOOM TV?")
    }

    @Test
    fun browseTileEntersLiveAndBackReturnsToIt() {
        val app = guest()
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Bengali") and hasText("3 channels"))
        focus("Bengali", "3 channels")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER).waitFor("Live channels").waitFor("3 channels")
        // The entry lands on the language's first Live channel (highest id first).
        assertTrue(focusedShows("Baul Beats"))
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(focusedShows("Goal Arena"))
        // Back returns Home with the filter cleared and focus on the tile the entry started from.
        app.press(KeyEvent.KEYCODE_BACK)
        rule.waitUntil(5_000) { focusedShows("Bengali") }
        rule.onNode(isFocused() and hasText("3 channels")).assertExists()
    }

    @Test
    fun languageCategoryAndSearchNarrowTheGrid() {
        val app = guest(wide = false).click("Live").waitFor("14 channels")
        app.click("Language: All").click("Hindi").waitFor("4 channels")
        app.click("Category: All").click("News").waitFor("1 channels")
        assertTrue(app.shows("Metro Headlines") && !app.shows("Cricket Live Plus"))
        app.click("Category: News").click("All Categories").click("Search channel").type("Search channel", "bolly").click("OK")
        app.waitFor("Search channel: bolly").waitFor("Bollywood Nights")
        assertFalse(app.shows("Metro Headlines"))
    }

    @Test
    fun appearanceChosenOnTheTvIsKeptAfterARestart() {
        val app = guest(wide = false).click("Settings").waitFor("AMOLED Black")
        // A TV offers every mode and starts in AMOLED black.
        rule.onNode(hasText("AMOLED Black") and hasContentDescription("Selected")).assertExists()
        app.click("Light Mode").click("Close")
        assertFalse(app.shows("Appearance"))
        app.scenario.close()

        val again = App(rule).launch(tv = true).click("Continue as guest").waitFor("Featured").click("Settings")
        rule.onNode(hasText("Light Mode") and hasContentDescription("Selected")).assertExists()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bhoom", Context.MODE_PRIVATE)
        assertEquals("LIGHT", prefs.getString("tv_appearance_mode", null))
        again.click("Refresh catalog").waitFor("Featured")
        assertFalse(again.shows("Appearance"))
        // "Check for updates" closes the panel and hands over to the update job.
        again.click("Settings").click("Check for updates").waitFor("Version 5.2.6 is available")
    }

    @Test
    fun premiumTabIsLockedWithoutPremium() {
        val app = guest().click("Premium").waitFor("Unlock Premium")
        assertTrue(app.shows("Premium channels available") && app.shows("Already subscribed? Sign in to continue"))
        app.click("Get Premium").waitFor("Subscribe on your phone").click("OK")
        assertFalse(app.shows("Subscribe on your phone"))
        app.click("Already subscribed? Sign in to continue").waitFor("Unlock Premium Channels")
    }
}
