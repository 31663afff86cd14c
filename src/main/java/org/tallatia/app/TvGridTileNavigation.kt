/*
 * Pairs a tile's focus requester with its key handler, which returns true when the event is
 * consumed.
 */
package org.tallatia.app

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

data class TvGridTileNavigation(
    val requester: FocusRequester,
    val onKey: (KeyEvent) -> Boolean,
)
