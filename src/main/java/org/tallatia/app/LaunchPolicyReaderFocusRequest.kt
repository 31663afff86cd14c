/*
 * Waits one frame, then requests reader focus, ignoring any exception.
 */
package org.tallatia.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestReaderFocus(readerFocus: FocusRequester) {
    withFrameNanos { }
    runCatching { readerFocus.requestFocus() }
}
