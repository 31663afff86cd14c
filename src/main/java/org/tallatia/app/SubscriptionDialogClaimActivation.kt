/*
 * Claims a manual activation code for an email and password, saves the returned token, clears the
 * entered password and code, switches the dialog to the account page, and reloads the account
 * before showing the success message.
 */
package org.tallatia.app

import org.json.JSONObject

internal suspend fun subscriptionDialogClaimActivation(
    client: SubscriptionClient,
    email: androidx.compose.runtime.MutableState<String>,
    activationCode: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    pendingActivation: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<String>,
    account: androidx.compose.runtime.MutableState<JSONObject?>,
    message: androidx.compose.runtime.MutableState<String>,
) {
    val response = client.request(
        "claim_manual_activation",
        "email" to email.value.trim(),
        "code" to activationCode.value,
        "password" to password.value
    )
    // getString throws if the response has no token, so none of the later steps run and the
    // entered fields keep their values.
    client.saveToken(response.getString("token"))
    password.value = ""
    activationCode.value = ""
    pendingActivation.value = false
    page.value = "account"
    refresh(client, account)
    message.value = "Premium activation successful. Subscription updated."
}
