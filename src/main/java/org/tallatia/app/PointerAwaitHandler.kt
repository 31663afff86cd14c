/*
 * A pointer-input handler that awaits every pointer event and does nothing with it.
 */
package org.tallatia.app

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PointerAwaitHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Keeps awaiting pointer events for as long as the scope is active.
        awaitPointerEventScope {
            // Events are read and dropped; the loop ends only when the scope's coroutine is
            // cancelled.
            while (true) awaitPointerEvent()
        }
    }
}
