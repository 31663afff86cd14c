/*
 * Exchanges the token from googleFirebaseToken for a server token through the google_login
 * request, then hands that token to finish.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitGoogleLogin(
    client: SubscriptionClient,
    context: Context,
    password: MutableState<String>,
    confirm: MutableState<String>
) {
    // Nothing here catches exceptions, so a failure in either suspending step reaches the caller
    // and finish is not called.
    val firebaseToken = googleFirebaseToken(context)
    val response = client.request("google_login", "firebase_token" to firebaseToken)
    finish(client, password, confirm, response.getString("token"))
}
