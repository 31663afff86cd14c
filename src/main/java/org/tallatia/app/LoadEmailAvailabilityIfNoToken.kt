/*
 * Loads email sign-in availability only when the client's token is blank.
 */
package org.tallatia.app

internal suspend fun loadEmailAvailabilityIfNoToken(client: SubscriptionClient) {
    if (client.token.isBlank()) client.loadEmailAvailability()
}
