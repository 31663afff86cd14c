/*
 * Asks the warmup to check itself against the client's current token.
 */
package org.tallatia.app

internal suspend fun invalidateWarmupIfSessionChanged(warmup: StartupCatalogWarmup, client: SubscriptionClient) {
    warmup.invalidateIfSessionChanged(client.token)
}
