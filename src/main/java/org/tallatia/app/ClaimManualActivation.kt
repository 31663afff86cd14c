/*
 * Sends the trimmed email, the code as typed and the password as claim_manual_activation, then
 * passes the returned token to finish.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState

internal suspend fun claimManualActivation(
    client: SubscriptionClient,
    email: MutableState<String>,
    activationCode: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>
) {
    val response = client.request(
        "claim_manual_activation",
        "email" to email.value.trim(),
        "code" to activationCode.value,
        "password" to password.value
    )
    finish(client, password, confirm, response.getString("token"))
    // The code is cleared only after both calls return, so a failed request leaves the entered
    // code in place.
    activationCode.value = ""
}
