/*
 * Unlinks Google after password confirmation, then clears the password, returns to the account
 * page and refreshes.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun unlinkGoogle(client: SubscriptionClient, linkPassword: MutableState<String>, page: MutableState<String>, account: MutableState<JSONObject?>, message: MutableState<String>) {
  // If this throws, the password stays for a retry.
  client.request("google_unlink", "password" to linkPassword.value)
  linkPassword.value = ""; page.value = "account"
  refresh(client, account)
  message.value = "Google account unlinked."
}
