/*
 * Prefetches the channel catalog in the background at startup so a later caller can claim it
 * instead of loading it again. start launches a single async task that refreshes the account, uses
 * the token as preload owner only for verified premium, and loads channels. awaitWithinSplash
 * waits briefly for it, and take claims the result once. The task and its session token are shared
 * state that a token change cancels and clears.
 */
package org.tallatia.app

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal class StartupCatalogWarmup {
    private var session: String? = null
    private var task: Deferred<Prepared?>? = null

    fun start(scope: CoroutineScope, context: Context, client: SubscriptionClient) {
        // Only one warmup runs per instance; later calls do nothing until take or invalidation
        // clears task.
        if (task != null) return
        val readySession = client.token
        session = readySession
        task = scope.async {
            try {
                if (networkUnavailable(context)) return@async null
                if (readySession.isNotBlank()) {
                    try {
                        client.refreshAccount()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Refresh failures are ignored; the catalog still loads.
                    }
                }
                // If the token changed during refresh, the result would belong to another session,
                // so it is dropped.
                if (client.token != readySession) return@async null
                val verifiedPremium = !client.accountRefreshFailed && hasActivePremium(client.accountSnapshot)
                // The owner is the token only for verified premium, otherwise empty; take must
                // pass the same owner to match.
                val preload = if (readySession.isNotBlank() && verifiedPremium) readySession else ""
                val payload = loadChannels(preload)
                if (client.token != readySession) null else
                    Prepared(readySession, preload, payload, readyAt = SystemClock.elapsedRealtime())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun awaitWithinSplash() {
        val pending = task ?: return
        try {
            withTimeoutOrNull(1_900) { pending.await() }
        } catch (e: CancellationException) {
            // A cancelled warmup makes await throw; this rethrows only when the caller itself is
            // cancelled.
            coroutineContext.ensureActive()
        }
    }

    fun invalidateIfSessionChanged(token: String) {
        val current = session
        if (current == null || current == token) return
        task?.cancel()
        task = null
        session = null
    }

    suspend fun take(token: String, owner: String): CatalogPayload? {
        invalidateIfSessionChanged(token)
        val pending = task ?: return null
        val loaded = try {
            withTimeoutOrNull(1_200) { pending.await() }
        } catch (e: CancellationException) {
            coroutineContext.ensureActive()
            null
        }
        // Another call may have cleared or replaced the task while this one waited, so the result
        // is not claimed.
        if (task !== pending) return null
        task = null
        session = null
        if (loaded == null && pending.isActive) pending.cancel()
        // The result is kept only when session and owner match and it is at most 30 seconds old;
        // one ready 31,000 ms ago gives null.
        return loaded?.takeIf { it.session == token && it.owner == owner }
            ?.takeIf { (SystemClock.elapsedRealtime() - it.readyAt) in 0..30_000 }
            ?.payload
    }

    private data class Prepared(
        val session: String,
        val owner: String,
        val payload: CatalogPayload,
        val readyAt: Long
    )
}
