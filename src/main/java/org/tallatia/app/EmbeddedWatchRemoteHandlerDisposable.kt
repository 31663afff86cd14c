/*
 * Detaches this screen's TV remote key handler from the activity when its effect is disposed,
 * matching by reference identity.
 */
package org.tallatia.app

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult

internal class EmbeddedWatchRemoteHandlerDisposable(
    private val activity: MainActivity,
    private val handler: (KeyEvent) -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the handler if no other screen has replaced it meanwhile.
        if (activity.embeddedTvRemoteHandler === handler) activity.embeddedTvRemoteHandler = null
    }
}
