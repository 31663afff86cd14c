/*
 * A no-argument callback that clears the saved browse-return state: the restore flag goes false
 * and the return key goes null.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState

internal class BrowseReturnReset(
    private val tvBrowseRestore: MutableState<Boolean>,
    private val tvBrowseReturnKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        tvBrowseRestore.value = false
        tvBrowseReturnKey.value = null
    }
}
