/*
 * Invoking this action nulls the shared return key and switches focus restoration off.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState

internal class ClearTvReturnAction2(
    private val tvReturnKey: MutableState<String?>,
    private val tvRestoreFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        tvReturnKey.value = null
        tvRestoreFocus.value = false
    }
}
