/*
 * Redeems an activation code, then clears the input, moves to the account page and refreshes
 * membership. The final message depends on the response's already_redeemed flag. If only the
 * refresh fails, a softer message is shown instead.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun redeemActivation(
  client: SubscriptionClient,
  activationCode: MutableState<String>,
  page: MutableState<String>,
  account: MutableState<JSONObject?>,
  message: MutableState<String>,
) {
  // If this throws, the code, page and message keep their old values.
  val response = client.request("redeem_activation", "code" to activationCode.value.trim())
  activationCode.value = ""; page.value = "account"
  try {
    refresh(client, account)
    message.value = if (response.optBoolean("already_redeemed")) "This code was already redeemed. Current membership refreshed." else "Premium activation successful. Subscription updated."
  } catch (error: CancellationException) {
    // Cancellation must propagate instead of becoming the fallback message.
    throw error
  } catch (_: Exception) {
    // The code itself was accepted; only the account refresh failed.
    message.value = "Code redeemed. Refresh your account to check current membership."
  }
}
