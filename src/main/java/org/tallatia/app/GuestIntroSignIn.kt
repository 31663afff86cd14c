/*
 * Runs Google sign-in in a fixed order: get a Firebase token, exchange it through the google_login
 * request, save the session token, then clear the typed password and reload the account.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Signs in with Google, stores the returned session token and reloads the account.
internal class GuestIntroSignIn(
    private val context: Context,
    private val client: SubscriptionClient,
    private val googleBusy: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val account: MutableState<JSONObject?>
) {
    suspend operator fun invoke() {
        googleBusy.value = true
        val firebaseToken = googleFirebaseToken(context)
        val response = client.request("google_login", "firebase_token" to firebaseToken)
        // getString throws when the response has no token, so the password clear and refresh never
        // run in that case.
        client.saveToken(response.getString("token"))
        password.value = ""
        refresh(client, account)
    }
}
