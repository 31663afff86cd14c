/*
 * Checks how the activity handles startup state in the `bhoom` preferences. One set of tests
 * covers the `react_startup_pending_v87` marker: arming writes it as true, and disarming or
 * completing removes it. Another set covers the stored appearance mode, which differs between
 * phone and TV launches, along with the pure readers `readAppearanceMode` and
 * `readTvAppearanceMode`.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's rules: the React startup marker and the stored appearance mode. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Captured once per test instance when it is constructed.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bhoom", Context.MODE_PRIVATE)
    private val marker = "react_startup_pending_v87"

    @Test
    fun reactMarkerIsArmedDisarmedAndCompleted() {
        val activity = App(rule).launch().activity()
        activity.disarmReactStartup()
        assertFalse(prefs.contains(marker))
        activity.armReactStartup()
        assertTrue(prefs.getBoolean(marker, false))
        activity.disarmReactStartup()
        assertFalse(prefs.contains(marker))
        activity.armReactStartup()
        // Completion removes the marker and also blocks any later `armReactStartup`, as the next
        // two asserts show.
        activity.completeReactStartup()
        assertFalse(prefs.contains(marker))
        activity.armReactStartup()
        assertFalse("no arming after completion", prefs.contains(marker))
        assertFalse(activity.nativeCatalogRecovery)
    }

    @Test
    fun interruptedStartRecoversOnTheNextPhoneLaunch() {
        // `commit` writes synchronously, so the marker is stored before the launch reads it; a
        // marker left from an unfinished start turns on `nativeCatalogRecovery` and is removed.
        prefs.edit().putBoolean(marker, true).commit()
        val activity = App(rule).launch().activity()
        assertTrue(activity.nativeCatalogRecovery)
        assertFalse(prefs.contains(marker))
    }

    @Test
    fun tvIgnoresTheMarker() {
        // On a TV launch the marker is left in place, recovery stays off, and the TV mode key is
        // kept.
        prefs.edit().putBoolean(marker, true).putString("tv_appearance_mode", "AMOLED_BLACK").commit()
        val activity = App(rule).launch(tv = true).activity()
        assertFalse(activity.nativeCatalogRecovery)
        assertTrue(prefs.getBoolean(marker, false))
        rule.waitForIdle()
        assertEquals("AMOLED_BLACK", prefs.getString("tv_appearance_mode", null))
        // The TV path never writes the phone's `appearance_mode` key.
        assertFalse(prefs.contains("appearance_mode"))
    }

    @Test
    fun phoneDropsAmoledAndKeepsDayMode() {
        // After a phone launch, a stored `AMOLED_BLACK` is rewritten to `MODERN_DARK`, and
        // `day_mode` is stored as false (read with a true default, it still reads false).
        prefs.edit().putString("appearance_mode", "AMOLED_BLACK").putBoolean("day_mode", true).commit()
        App(rule).launch()
        rule.waitForIdle()
        assertEquals("MODERN_DARK", prefs.getString("appearance_mode", null))
        assertFalse(prefs.getBoolean("day_mode", true))
    }

    @Test
    fun appearanceNamesAreRead() {
        // With no stored name, the second argument true gives `LIGHT`; an unknown name with false
        // gives `MODERN_DARK`; and a null TV name gives `AMOLED_BLACK`.
        assertEquals(AppearanceMode.LIGHT, readAppearanceMode(null, true))
        assertEquals(AppearanceMode.MODERN_DARK, readAppearanceMode("bogus", false))
        assertEquals(AppearanceMode.LIGHT, readAppearanceMode("LIGHT", false))
        assertEquals(AppearanceMode.AMOLED_BLACK, readTvAppearanceMode(null))
        assertEquals(AppearanceMode.MODERN_DARK, readTvAppearanceMode("MODERN_DARK"))
    }
}
