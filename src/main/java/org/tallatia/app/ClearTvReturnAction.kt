/*
 * Resets shared Compose states on invoke: the return key to null, restore-focus to false.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState

internal class ClearTvReturnAction(
    private val tvReturnKey: MutableState<String?>,
    private val tvRestoreFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        tvReturnKey.value = null
        tvRestoreFocus.value = false
    }
}
