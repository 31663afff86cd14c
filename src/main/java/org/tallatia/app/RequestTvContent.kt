/*
 * Asks the TV catalog to enter the content a browse tile chose: the entry is pending, it waits for
 * the catalog, and the request counter moves on.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun requestTvContent(pending: MutableState<Boolean>, waiting: MutableState<Boolean>, request: MutableIntState) {
    pending.value = true
    waiting.value = true
    // Incrementing, for example from 2 to 3, gives observers a new value even when the same entry
    // is chosen twice.
    request.intValue = request.intValue + 1
}
