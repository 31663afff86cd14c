/*
 * Loads Google sign-in availability only when the client's token is blank.
 */
package org.tallatia.app

internal suspend fun loadGoogleAvailabilityIfNoToken(client: SubscriptionClient) {
    if (client.token.isBlank()) client.loadGoogleAvailability()
}
