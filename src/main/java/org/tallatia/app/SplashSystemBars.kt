/*
 * Shows the rising logo splash and, on phones only, hides the system bars while the splash is in
 * composition. The bars are restored when it leaves composition.
 */
package org.tallatia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
internal fun SplashSystemBars(activity: MainActivity, tv: Boolean) {
    DisposableEffect(tv) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // The prior behavior is captured so onDispose can restore it, and keying on tv reruns the
        // effect if that flag changes.
        val previousBehavior = controller.systemBarsBehavior
        if (!tv) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            // On phones the bars are always shown again on dispose, even if they were hidden
            // before the splash appeared.
            if (!tv) {
                controller.systemBarsBehavior = previousBehavior
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    RisingLogoSplash()
}
