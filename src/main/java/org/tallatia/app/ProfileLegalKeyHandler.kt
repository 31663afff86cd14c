/*
 * Turns Up and Down arrow presses into scrolling of a text ScrollState, one fixed step per press.
 * Both key-down and key-up of these arrows are consumed, so default focus movement never sees
 * them. Only key-down acts, and all other keys pass through unhandled.
 */
package org.tallatia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileLegalKeyHandler(
    private val scroll: ScrollState,
    private val boxScope: BoxScope,
    private val scope: CoroutineScope,
    private val closeFocus: FocusRequester,
    private val step: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event)

    fun handle(event: KeyEvent): Boolean {
        if (event.key != Key.DirectionDown && event.key != Key.DirectionUp) return false
        if (event.type == KeyEventType.KeyDown) {
            // At the end of the text, moving down hands focus to the close button.
            if (event.key == Key.DirectionDown && !scroll.canScrollForward) {
                // Any failure from requestFocus is swallowed, and the press still counts as
                // handled.
                runCatching { closeFocus.requestFocus() }
            } else {
                // scrollTo suspends, so each step runs as a new coroutine in scope.
                scope.launch { ProfileLegalScrollSuspend(scroll, event, step).scroll() }
            }
        }
        return true
    }
}
