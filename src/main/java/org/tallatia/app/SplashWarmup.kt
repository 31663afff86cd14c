/*
 * Starts the catalog warmup and keeps the brand splash up for at least 2.6 seconds. It then waits
 * on awaitWithinSplash before hiding the splash, and does nothing if the splash is already hidden.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun runSplashWarmup(
    warmup: StartupCatalogWarmup,
    startupScope: CoroutineScope,
    activity: MainActivity,
    client: SubscriptionClient,
    showBrandSplash: MutableState<Boolean>,
) {
    if (!showBrandSplash.value) return
    warmup.start(startupScope, activity, client)
    delay(2_600)
    warmup.awaitWithinSplash()
    showBrandSplash.value = false
}
