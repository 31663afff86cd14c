/*
 * Refreshes the subscription account once a minute while the given scope stays active; ordinary
 * failures are swallowed, so only cancellation ends the loop.
 */
package org.tallatia.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class BhoomAppRefreshLoop(private val subscription: SubscriptionClient) {
        suspend fun run(scope: CoroutineScope) {
            while(scope.isActive) {
                try {
                    subscription.refreshAccount()
                } catch (failure: CancellationException) {
                    // Rethrown so cancellation stops the loop instead of being eaten by the
                    // catch-all below.
                    throw failure
                } catch (ignored: Exception) {
                    // A single background refresh attempt must never terminate the app-wide
                    // maintenance loop; the next minute simply tries again.
                }
                delay(60_000)
            }
        }
    }
