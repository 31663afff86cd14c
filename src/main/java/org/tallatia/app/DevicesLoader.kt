/*
 * Fetches the device list with the "devices" request and stores the whole JSON response in the
 * shared devices state.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DevicesLoader(
    private val client: SubscriptionClient,
    private val devices: MutableState<JSONObject?>
) {
    suspend operator fun invoke() {
        devices.value = client.request("devices")
    }
}
