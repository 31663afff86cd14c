/*
 * Wraps a TvGridRightNavigation as the result of a DisposableEffect, so that disposing the effect
 * calls its cancel.
 */
package org.tallatia.app

import androidx.compose.runtime.DisposableEffectResult

// Cancels the pending right-navigation of the grid when the effect leaves the composition.
class TvGridRightDisposable(private val gridRight: TvGridRightNavigation) : DisposableEffectResult {
    override fun dispose() {
        gridRight.cancel()
    }
}
