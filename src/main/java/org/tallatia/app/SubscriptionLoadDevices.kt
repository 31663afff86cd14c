/*
 * Reloads the devices state.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadDevices(client: SubscriptionClient, devices: MutableState<JSONObject?>) {
  // Stays null while loading or if the request throws.
  devices.value = null
  devices.value = client.request("devices")
}
