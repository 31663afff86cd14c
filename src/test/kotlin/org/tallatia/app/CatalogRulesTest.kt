/*
 * Checks the helpers the catalog load uses by calling them directly: row deduplication, parsing
 * the premium count and its label, recent-first sorting, and the classification of load failures.
 * The assertions fix their behaviour for the listed inputs. The last test starts the startup
 * warm-up against the local backend and checks when its prepared catalog may be taken.
 */
package org.tallatia.app

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the catalog load rests on. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    /**
     * Just enough for the helper: an id, a premium flag, and a tag that shows which row survived.
     */
    private data class Row(val id: Int, val premium: Boolean, val tag: String)

    @Test
    fun duplicateRowsKeepTheFirstAndConflictingIdsAreDropped() {
        val rows = listOf(
            Row(1, false, "a"), Row(2, true, "b"), Row(1, false, "a again"), Row(2, false, "b free"),
            Row(2, true, "b third"), Row(0, false, "zero"), Row(-4, false, "negative"), Row(3, true, "c"),
        )
        /**
         * Id 1 repeats with the same flag, so its first row "a" stays; id 2 appears with both flag
         * values, so all of its rows go; ids 0 and -4 are dropped; 3 stays.
         */
        assertEquals(listOf("a", "c"), uniqueCatalogRows(rows, { it.id }, { it.premium }).map { it.tag })
    }

    @Test
    fun premiumCountIsAWholeNonNegativeNumber() {
        assertEquals(3, parsePremiumCount(JSONObject("""{"premiumCount":3}""").opt("premiumCount")))
        assertEquals(Int.MAX_VALUE, parsePremiumCount(Int.MAX_VALUE.toLong()))
        // Each is refused: negative values, a value one past Int.MAX_VALUE, a double, a string and
        // null; the value names the failing case.
        listOf(-1, -1L, Int.MAX_VALUE + 1L, 3.0, "3", null).forEach { assertNull("$it", parsePremiumCount(it)) }
        // null gives the generic label, 1 the singular, and 0 the plural.
        assertEquals(listOf("Premium channel lineup", "Premium channel available", "Premium channels available"),
            listOf(null, 1, 0).map(::premiumCountLabel))
    }

    @Test
    fun recentChannelsSortBeforeTheRest() {
        fun channel(id: Int) = Channel(id, "Channel $id", "", "", "hls", "News", "English", false, "")
        // The recent ids are strings in recency order, so 3 then 2 come first and the rest follow.
        val sorted = listOf(channel(1), channel(2), channel(3)).sortedWith(RecentFirstComparator(mutableStateOf(listOf("3", "2"))))
        assertEquals(listOf(3, 2, 1), sorted.map { it.id })
    }

    @Test
    fun catalogFailuresAreClassified() {
        fun classify(error: Throwable, offline: Boolean = false) = classifyCatalogFailure(error, offline)
        // Being offline outranks an SSL error.
        assertEquals(CatalogProblem.OFFLINE, classify(SSLException("handshake"), offline = true))
        // An SSL cause anywhere in the chain outranks the timeout that wraps it.
        assertEquals(CatalogProblem.SECURITY, classify(IOException("read", SocketTimeoutException().apply { initCause(SSLException("tls")) })))
        assertEquals(CatalogProblem.TIMEOUT, classify(SocketTimeoutException()))
        assertEquals(CatalogProblem.CONNECTION, classify(IOException("lookup", UnknownHostException("host"))))
        // Messages decide the category when the type does not; an unknown message falls to SERVER.
        assertEquals(CatalogProblem.RATE_LIMIT, classify(IllegalStateException("Too many requests. Try again shortly.")))
        assertEquals(CatalogProblem.ACCESS, classify(IllegalStateException("Channel API authorization failed.")))
        assertEquals(CatalogProblem.ACCESS, classify(IllegalStateException("This installation is blocked")))
        assertEquals(CatalogProblem.SERVER, classify(IllegalStateException("Catalog authorization unavailable (500)")))
        // A cause chain that loops back still ends.
        val first = Exception("first")
        // Makes the cause chain a loop, first to second and back.
        first.initCause(Exception("second", first))
        assertEquals(CatalogProblem.SERVER, classify(first))
    }

    @Test
    fun warmUpIsClaimedOnlyByItsSessionAndOwnerWithinThirtySeconds() = runBlocking {
        Backend.ensureRunning()
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        online(context)
        val guest = SubscriptionClient(context)
        // Each call builds a new warm-up, starts it with a guest client and waits for it to
        // finish.
        suspend fun prepared() = StartupCatalogWarmup().apply { start(this@runBlocking, context, guest); awaitWithinSplash() }
        // Empty session and owner match a guest warm-up, which holds all 14 catalog channels.
        assertEquals(14, prepared().take("", "")?.channels?.size)
        // A different owner or session gets nothing.
        assertNull(prepared().take("", "premium-session"))
        assertNull(prepared().take("another-session", ""))
        val stale = prepared()
        // Moves main-looper time 31 s ahead, past the 30-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertNull(stale.take("", ""))
    }
}
