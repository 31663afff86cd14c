/*
 * Delegates account reloading to refresh with the given client and state.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshAccount(client: SubscriptionClient, account: MutableState<JSONObject?>) = refresh(client, account)
