/*
 * Undoes the player screen's setup when its Compose effect leaves: it clears picture-in-picture
 * and immersive state, detaches the lifecycle observer and releases the player. It then restores
 * portrait orientation, brightness and cutout mode, clears keep-screen-on and shows the system
 * bars.
 */
package org.tallatia.app

import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class WatchPlayerDisposable(
    private val activity: MainActivity,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val bars: WindowInsetsControllerCompat,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val originalBrightness: Float,
    private val originalCutout: Int
) : DisposableEffectResult {
    override fun dispose() {
        activity.pipAllowed = false
        activity.pipSource = null
        activity.playerImmersive = false
        lifecycle.removeObserver(observer)
        // Each runCatching lets a throwing removeListener or release fail without skipping the
        // window restores that follow.
        runCatching { player.removeListener(listener) }
        runCatching { player.release() }
        activity.applyPhoneOrientation(PhoneOrientation.PORTRAIT)
        // Assigning the attributes back to the window is what applies the restored brightness, not
        // just changing the object.
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = originalBrightness
        }
        // Cutout mode exists only from API 28, so it is restored only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes = activity.window.attributes.apply {
                layoutInDisplayCutoutMode = originalCutout
            }
        }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bars.show(WindowInsetsCompat.Type.systemBars())
    }
}
