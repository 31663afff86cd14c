/*
 * Runs the whole app under Robolectric against Backend, which serves HLS playlists, segments and
 * embed pages, and checks playback end to end. Each test waits with app.until for a player or
 * request state, acts through on-screen labels, and then asserts on Backend's request log, the
 * ExoPlayer behind the activity's pipSource, activity flags or the report lines in Backend.state.
 * The overlay controls hide on a timer, so each press sits inside until and is retried.
 */
package org.tallatia.app

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.cast.framework.CastContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening and playing channels through the app against the stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * The rule launches no activity of its own. The tests reach one through App and use the rule
     * only to find Compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Null while nothing is attached, so until can poll it before playback starts. A pipSource
     * player of another type would throw on this cast.
     */
    private fun App.player(): ExoPlayer? = activity().pipSource?.player as ExoPlayer?

    private fun autoReports() = File(Backend.state, "auto-reports.jsonl").takeIf { it.isFile }?.readLines().orEmpty()

    @Test
    fun freeChannelPlaysTheStandInStream() {
        val app = App(rule).guestWatching("Harbor News 24")
        app.until { app.player()?.playbackState == Player.STATE_READY }
        // Playing is proven twice: the player reaches STATE_READY, and the log has a 200 for both
        // the playlist and a segment of source 1-1.
        val requests = Backend.requests()
        assertTrue(requests.any { "GET /streams/1-1/index.m3u8 200" in it })
        assertTrue(requests.any { "/streams/1-1/seg-" in it && it.endsWith("200") })
        assertTrue(app.shows("Report stream issue") && app.shows("Save channel"))
    }

    @Test
    fun failedSourceMovesToTheNextAndIsReported() {
        val app = App(rule).guestWatching("Goal Arena")
        app.until { Backend.requests().any { "GET /streams/7-2/index.m3u8 200" in it } }
        // Comparing log positions shows the 404 on source 7-1 was logged before any request for
        // 7-2.
        assertTrue(Backend.requests().indexOfFirst { "/streams/7-1/index.m3u8 404" in it } < Backend.requests().indexOfFirst { "/streams/7-2/" in it })
        // Each report is a JSON line, matched by substrings. The failure must carry HTTP_404 and
        // server_position 1, the first source.
        app.until { autoReports().any { "\"event\":\"failure\"" in it && "\"error_code\":\"HTTP_404\"" in it && "\"server_position\":1" in it } }
        // Once the second server plays, the recovery is reported against the failed one.
        app.until { autoReports().any { "\"event\":\"playing\"" in it && "\"observed_server\":\"Server 2\"" in it } }
    }

    @Test
    fun premiumChannelIsLockedForAFreeAccountAndPlaysWhenPaid() {
        // A fresh account here is unpaid. The log must show the account check ran and no
        // /streams/5- request went out, and no player source may exist.
        val email = Backend.freshAccount("playback")
        val app = App(rule).launch().type("Email", email).type("Password", Backend.freshPassword).click("Sign in")
        app.waitFor("Quick Watch").open("Stadium One").waitFor("Manage subscription")
        assertTrue(Backend.requests().any { "action=account" in it })
        assertFalse(Backend.requests().any { "/streams/5-" in it })
        assertEquals(null, app.activity().pipSource)
        // Paid (test-only): the check passes, the premium catalog brings the stream and it plays.
        Backend.markPaid(email)
        // Not now closes the dialog, and opening the channel again repeats the check, this time
        // against the paid account.
        app.click("Not now").click("Stadium One")
        app.until { Backend.requests().any { "GET /streams/5-1/index.m3u8 200" in it } }
    }

    @Test
    fun controlsChangeThePlayer() {
        val app = App(rule).guestWatching("Harbor News 24")
        app.until { app.player()?.playbackState == Player.STATE_READY }
        // The same instance is read after each press, so the volume and playWhenReady checks see
        // what the buttons changed.
        val player = app.player()!!
        // The overlay hides itself after a few seconds, so each press is retried until it lands.
        app.until { app.controls().shows("Mute") && runCatching { app.click("Mute") }.isSuccess }
        assertEquals(0f, player.volume)
        app.until { app.controls().shows("Aspect ratio: Fit") && runCatching { app.click("Aspect ratio: Fit") }.isSuccess }
        app.until { app.controls().shows("Aspect ratio: Fill") }
        assertEquals(3, app.activity().pipSource!!.resizeMode)
        // The centre button shows while the stream is not buffering.
        app.until { app.controls().shows("Pause") && runCatching { app.click("Pause") }.isSuccess }
        assertFalse(player.playWhenReady)
        app.until { app.controls().shows("Fullscreen") && runCatching { app.click("Fullscreen") }.isSuccess }
        assertTrue(app.activity().playerImmersive)
        // Back leaves full screen, then shrinks the player to the mini player over the catalog.
        app.back().back().waitFor("Close player")
        // Profile showing and the report button gone confirm the catalog is under the mini player.
        assertTrue(app.shows("Profile") && !app.shows("Report stream issue"))
        // The mini player is matched by the label on its click action, not by text.
        rule.onNode(SemanticsMatcher("expands") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Expand player" }).performClick()
        app.waitFor("Report stream issue")
    }

    @Test
    fun pictureInPictureOnLeaveAndBack() {
        val app = App(rule).guestWatching("Harbor News 24")
        app.until { app.player()?.playbackState == Player.STATE_READY }
        val activity = app.activity()
        // The feature is declared on the shadow package manager first. The user-leave callback, as
        // when leaving the app, must then put the activity in PiP.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity)
        assertTrue(activity.isInPictureInPictureMode)
        // The system then reports the mode: only the video is left, and leaving brings the screen back.
        activity.onPictureInPictureModeChanged(true, Configuration())
        app.settle(500)
        assertFalse(app.shows("Report stream issue"))
        activity.onPictureInPictureModeChanged(false, Configuration())
        app.settle(500).waitFor("Report stream issue")
    }

    @Test
    fun castSessionLoadsTheStreamAndPausesThePhone() {
        val app = App(rule).guestWatching("Harbor News 24")
        app.until { app.player()?.playbackState == Player.STATE_READY }
        // Starting a session must load the same playlist URL, with the HLS MIME type, on the
        // remote media client and set local playWhenReady to false.
        val sessions = CastContext.getSharedInstance(app.activity()).sessionManager
        try {
            val session = sessions.startSession("Living Room TV")
            app.settle(500)
            val media = session.remoteMediaClient!!.mediaInfo!!
            assertTrue(media.contentId.endsWith("/streams/1-1/index.m3u8"))
            assertEquals("application/x-mpegURL", media.contentType)
            assertFalse(app.player()!!.playWhenReady)
        } finally {
            sessions.endCurrentSession() // the stand-in's Cast context outlives the test
        }
    }

    @Test
    fun webPlayerSourceOpensInTheEmbeddedPlayerWithItsReferer() {
        // This channel's second source is a web player. Choosing it must load /embed/3-2.html in a
        // WebView with only the Referer header, while ExoPlayer stays idle.
        val app = App(rule).guestWatching("Chennai Evening News")
        app.until { app.controls().shows("Settings") && runCatching { app.click("Settings") }.isSuccess }
        app.click("Source: Server 1").click("Web Player")
        app.waitFor("Opening player…")
        val web = webView(app.activity().window.decorView)!!
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/embed/3-2.html"))
        assertEquals(mapOf("Referer" to "https://streamsite.example/"), shadowOf(web).lastAdditionalHttpHeaders)
        // A missing player counts as idle.
        assertEquals(Player.STATE_IDLE, app.player()?.playbackState ?: Player.STATE_IDLE)
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null if there is none.
     */
    private fun webView(view: android.view.View): WebView? = view as? WebView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}
