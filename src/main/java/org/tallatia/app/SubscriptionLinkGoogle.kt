/*
 * Links Google sign-in: gets a Firebase token for linkingEmail, sends it with the typed password,
 * saves the returned session token, then resets the form and refreshes the account.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun linkGoogle(
  context: Context,
  linkingEmail: String,
  client: SubscriptionClient,
  linkPassword: MutableState<String>,
  googleBusy: MutableState<Boolean>,
  page: MutableState<String>,
  account: MutableState<JSONObject?>,
  message: MutableState<String>,
) {
  val password = linkPassword.value
  googleBusy.value = true
  val token = googleFirebaseToken(context, linkingEmail)
  val response = client.request("google_link", "firebase_token" to token, "email" to linkingEmail, "password" to password)
  // getString throws if token is absent, so the form stays untouched.
  client.saveToken(response.getString("token"))
  linkPassword.value = ""; page.value = "account"
  refresh(client, account)
  message.value = "Google account linked. You can now sign in with Google."
}
