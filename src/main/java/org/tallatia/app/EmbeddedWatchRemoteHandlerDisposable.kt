/*
 * Detaches this screen's TV remote key handler from the activity when its effect is disposed,
 * matching by reference identity.
 */
package org.tallatia.app

import androidx.compose.runtime.DisposableEffectResult

private class EmbeddedWatchRemoteHandlerDisposable(
    private val activity: MainActivity,
    private val handler: (Int) -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the handler if no other screen has replaced it meanwhile.
        if (activity.embeddedTvRemoteHandler === handler) activity.embeddedTvRemoteHandler = null
    }
}
