/*
 * Approves a pending TV login by its code, then resets the TV form and returns to the account
 * page.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState

internal suspend fun approveTv(client: SubscriptionClient, tvCode: MutableState<String>, tvConfirmed: MutableState<Boolean>, page: MutableState<String>, message: MutableState<String>) {
  client.request("tvqr_approve", "code" to tvCode.value)
  tvCode.value = ""; tvConfirmed.value = false;
  page.value = "account"
  message.value = "TV login approved. Return to your TV."
}
