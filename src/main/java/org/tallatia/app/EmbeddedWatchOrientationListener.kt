/*
 * Turns sensor orientation angles into an upright flag in Compose state that observers can read.
 * Like any OrientationEventListener, it sends nothing until enable() is called and stops after
 * disable().
 */
package org.tallatia.app

import android.view.OrientationEventListener
import androidx.compose.runtime.MutableState

class EmbeddedWatchOrientationListener(
    activity: MainActivity,
    private val deviceUpright: MutableState<Boolean>
) : OrientationEventListener(activity) {

    /**
     * The degrees value is 0–359, or ORIENTATION_UNKNOWN (-1) when the device lies flat. That
     * value is passed to uprightPhoneAngle as it is.
     */
    override fun onOrientationChanged(degrees: Int) {
        deviceUpright.value = uprightPhoneAngle(degrees)
    }
}
