/*
 * Restores the window when the embedded player's effect leaves composition. It stops observing the
 * lifecycle, turns off immersive mode, asks for portrait orientation and lets the screen sleep
 * again. It also puts back the cutout mode and bar behaviour captured when the effect began, then
 * shows the system bars.
 */
package org.tallatia.app

import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class EmbeddedWatchBarsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val activity: MainActivity,
    private val bars: WindowInsetsControllerCompat,
    private val originalBarsBehavior: Int,
    private val originalCutout: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so the observer gets no further lifecycle events while the window state is
        // being restored.
        lifecycle.removeObserver(observer)
        activity.playerImmersive = false
        activity.applyPhoneOrientation(PhoneOrientation.PORTRAIT)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Cutout mode exists only from API 28 (P), so older devices skip restoring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.setAttributes(
                activity.window.attributes.apply {
                    layoutInDisplayCutoutMode = originalCutout
                },
            )
        }
        bars.systemBarsBehavior = originalBarsBehavior
        bars.show(WindowInsetsCompat.Type.systemBars())
    }
}
