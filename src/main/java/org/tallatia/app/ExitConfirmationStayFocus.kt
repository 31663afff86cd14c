/*
 * Moves focus to the given requester one frame later, ignoring any exception the request throws.
 */
package org.tallatia.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun ExitConfirmationStayFocus(requester: FocusRequester) {
    // Wait one frame so the requester is attached before focusing.
    withFrameNanos { }
    runCatching { requester.requestFocus() }
}
