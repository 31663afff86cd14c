/*
 * Clears the same browse-return state as the category reset: restore is turned off and the return
 * key is dropped.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState

private class BrowseLanguageReset(
    private val tvBrowseRestore: MutableState<Boolean>,
    private val tvBrowseReturnKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        tvBrowseRestore.value = false
        tvBrowseReturnKey.value = null
    }
}
