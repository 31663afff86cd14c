/*
 * As a player listener, writes each new video height into the Compose int state, e.g. 720 for a
 * 1280x720 stream.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Keeps the shown resolution in step with the height of the player's current video size. */
class VideoHeightListener(
    private val resolution: MutableIntState,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        resolution.intValue = videoSize.height
    }

}
