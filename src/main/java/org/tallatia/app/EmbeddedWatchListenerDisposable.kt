/*
 * Disables the held listener when the effect is disposed; a null listener makes disposal a no-op.
 */
package org.tallatia.app

import androidx.compose.runtime.DisposableEffectResult

internal class EmbeddedWatchListenerDisposable(private val listener: EmbeddedWatchOrientationListener?) : DisposableEffectResult {
    override fun dispose() = listener?.disable() ?: Unit
}
