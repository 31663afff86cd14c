/*
 * Turns off an optional orientation listener when the Compose effect that owns it is disposed.
 */
package org.tallatia.app

import android.view.OrientationEventListener
import androidx.compose.runtime.DisposableEffectResult

class WatchListenerDisposable(
    private val listener: OrientationEventListener?
) : DisposableEffectResult {
    override fun dispose() {
        listener?.disable()
    }
}
