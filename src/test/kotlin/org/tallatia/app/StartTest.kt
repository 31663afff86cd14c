/*
 * Launches the app with `Backend` running and checks the startup order: the `BHOOM TV` splash
 * shows at once, then the sign-in screen appears with guest mode offered, and no Retry shows,
 * because the options loaded.
 */
package org.tallatia.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launcherShowsSplashThenSignIn() {
        Backend.ensureRunning()
        val app = App(rule).launch()
        assertTrue(app.shows("BHOOM TV"))
        app.waitFor("Welcome Back").waitFor("Continue as guest")
        assertTrue(!app.shows("Retry"))
    }
}
