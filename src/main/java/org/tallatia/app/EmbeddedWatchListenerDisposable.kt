/*
 * Disables the held listener when the effect is disposed; a null listener makes disposal a no-op.
 */
package org.tallatia.app

import androidx.compose.runtime.DisposableEffectResult

private class EmbeddedWatchListenerDisposable(private val listener: EmbeddedWatchListener?) : DisposableEffectResult {
    override fun dispose() = listener?.disable() ?: Unit
}
