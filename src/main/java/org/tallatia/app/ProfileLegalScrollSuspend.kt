/*
 * Moves a ScrollState one fixed step per arrow press, staying within the scrollable range.
 */
package org.tallatia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal class ProfileLegalScrollSuspend(
    private val scroll: ScrollState,
    private val event: KeyEvent,
    private val step: Int,
) {
    suspend fun scroll() {
        // Any key other than Down scrolls upward.
        val dir = if (event.key == Key.DirectionDown) step else -step
        // With value 100, step 40 and maxValue 120, Down targets 120, not 140. From value 20, Up
        // targets 0.
        val target = (scroll.value + dir).coerceIn(0, scroll.maxValue)
        scroll.scrollTo(target)
    }
}
