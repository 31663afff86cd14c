/*
 * Checks the rules behind opening a channel and playing it by calling them directly with fixed
 * inputs, without a screen. The rules covered are: when a second open is a duplicate, when a
 * session is stale, which presentation the player takes, whether playback may be kept, which
 * source failover tries next, and how stream headers and ClearKey licenses are built. Each test
 * compares exact results, so a change to any rule fails here.
 */
package org.tallatia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the open flow and the player rest on. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun duplicateOpenOnlyWhileTheSameRequestRuns() {
        // Only a second request with the same channel and token, while the job is still active, is
        // a duplicate. A different token, a finished job, or a null first request lets the open go
        // ahead.
        val request = ChannelOpenRequest(5, "token-a")
        assertTrue(isDuplicateChannelOpen(request, ChannelOpenRequest(5, "token-a"), jobActive = true))
        assertFalse(isDuplicateChannelOpen(request, ChannelOpenRequest(5, "token-a"), jobActive = false))
        assertFalse(isDuplicateChannelOpen(request, ChannelOpenRequest(5, "token-b"), jobActive = true))
        assertFalse(isDuplicateChannelOpen(null, request, jobActive = true))
    }

    @Test
    fun playbackSessionBelongsToTheLatestRequestEpochAndAccount() {
        // Each later case changes one argument from this all-matching call. Any mismatch, or a
        // null in the fourth place, makes the session stale.
        assertTrue(isCurrentPlaybackSession(5, 2, "t", 5, 2, "t", "t"))
        assertFalse(isCurrentPlaybackSession(5, 1, "t", 5, 2, "t", "t")) // a newer open bumped the epoch
        assertFalse(isCurrentPlaybackSession(5, 2, "t", 6, 2, "t", "t")) // another channel is opening
        assertFalse(isCurrentPlaybackSession(5, 2, "t", 5, 2, "t", "u")) // signed in as someone else
        assertFalse(isCurrentPlaybackSession(5, 2, "t", null, 2, "t", "t"))
    }

    @Test
    fun presentationAndRetainedPlayback() {
        // The cases set the order: inactive playback is always CATALOG, and TV stays WATCH even
        // when minimized in PiP. Otherwise PiP wins over minimized, and only a non-minimized
        // player is WATCH.
        assertEquals(PlaybackPresentation.CATALOG, playbackPresentation(active = false, tv = false, minimized = true, inPip = true))
        assertEquals(PlaybackPresentation.WATCH, playbackPresentation(active = true, tv = true, minimized = true, inPip = true))
        assertEquals(PlaybackPresentation.PIP, playbackPresentation(active = true, tv = false, minimized = true, inPip = true))
        assertEquals(PlaybackPresentation.MINI, playbackPresentation(active = true, tv = false, minimized = true, inPip = false))
        assertEquals(PlaybackPresentation.WATCH, playbackPresentation(active = true, tv = false, minimized = false, inPip = false))
        // Keeping playback needs matching tokens. Premium set while activePremium is false also
        // refuses it.
        assertTrue(canRetainPlayback("t", "t", premium = false, activePremium = false))
        assertFalse(canRetainPlayback("t", "u", premium = false, activePremium = true))
        assertFalse(canRetainPlayback("t", "t", premium = true, activePremium = false))
        assertFalse(canRetainPlayback("", "", premium = true, activePremium = true))
    }

    @Test
    fun failoverTriesTheFollowingSourcesThenTheEarlierOnesOnce() {
        // The search starts after the current index, skips tried indexes, then wraps to earlier
        // ones. With 4 sources, at 3 with {3, 1} tried, nothing follows 3, so 0 is returned. Once
        // every index is tried the answer is null.
        assertEquals(2, nextFailoverIndex(4, 1, setOf(1)))
        assertEquals(0, nextFailoverIndex(4, 3, setOf(3, 1)))
        assertEquals(2, nextFailoverIndex(4, 0, setOf(0, 1)))
        assertNull(nextFailoverIndex(3, 2, setOf(0, 1, 2)))
        assertNull(nextFailoverIndex(1, 0, setOf(0)))
    }

    @Test
    fun streamRequestsCarryOnlyApprovedHeadersAndTheClearKeyLicense() {
        // The User-Agent is taken out and returned by userAgent, so requestHeaders keeps only the
        // Referer.
        val good = mapOf("Referer" to "https://streamsite.example/", "User-Agent" to "BhoomPlayer/5")
        assertEquals(mapOf("Referer" to "https://streamsite.example/"), EmbedHeaderPolicy.requestHeaders(good))
        assertEquals("BhoomPlayer/5", EmbedHeaderPolicy.userAgent(good))
        // One bad header (unknown referer, a credential, control characters) drops them all.
        for (bad in listOf(good + ("Referer" to "https://other.example/"), good + ("Authorization" to "Bearer x"), good + ("User-Agent" to "a\nb"))) {
            assertTrue(EmbedHeaderPolicy.requestHeaders(bad).isEmpty())
            assertNull(EmbedHeaderPolicy.userAgent(bad))
        }
        // For the license below, hex 0102 is bytes 1 and 2, which base64url writes as AQI with the
        // padding dropped. Hex ff becomes _w, with "/" replaced by "_".
        assertEquals("Access blocked (HTTP 403). Check player server / WAF settings.", EmbedHeaderPolicy.httpError(403))
        // A ClearKey source's license answers its "kid:key" pair as base64url key id and key.
        assertEquals("""{"keys":[{"kty":"oct","kid":"AQI","k":"_w"}],"type":"temporary"}""", clearKeyLicense("0102:ff"))
    }
}
