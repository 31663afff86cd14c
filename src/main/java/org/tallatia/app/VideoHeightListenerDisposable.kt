/*
 * Detaches the listener from the player when the owning DisposableEffect leaves composition or
 * restarts.
 */
package org.tallatia.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoHeightListenerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoHeightListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
