/*
 * Copies a node's focused flag into the shared MutableState on every focus change, so that readers
 * of that state recompose.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CategoryBrowserFocusListener(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
