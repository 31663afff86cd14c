/*
 * Moves focus to readerFocus when Up is pressed. Both key-down and key-up of Up are consumed, and
 * every other key passes through.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ProfileLegalReaderKeyHandler(
    private val columnScope: ColumnScope,
    private val readerFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event)

    fun handle(event: KeyEvent): Boolean {
        if (event.key != Key.DirectionUp) return false
        if (event.type == KeyEventType.KeyDown) {
            // Focus is requested only on key-down, and any failure is ignored.
            runCatching { readerFocus.requestFocus() }
        }
        return true
    }
}
