/*
 * Hosts the Compose app and coordinates a crash-recovery marker for the React Native catalog, key
 * routing for an embedded TV remote, and picture-in-picture together with phone orientation.
 * armReactStartup writes the marker before the catalog mounts, and disarmReactStartup or
 * completeReactStartup removes it. If onCreate finds the marker still set on a non-TV device, the
 * whole session uses nativeCatalogRecovery. pip() is the single path into picture-in-picture, and
 * onPictureInPictureModeChanged clears pipEntering and mirrors the mode into inPip.
 */
package org.tallatia.app

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.ui.PlayerView

/**
 * The preference key that arm, disarm and onCreate must all agree on.
 */
private const val PREF_REACT_STARTUP_PENDING = "react_startup_pending_v87"

@Suppress("DEPRECATION")
class MainActivity : FragmentActivity() {
    /**
     * Gets the first look at every key event, and returning true consumes the event before normal
     * dispatch.
     */
    internal var embeddedTvRemoteHandler: ((KeyEvent) -> Boolean)? = null
    /**
     * True only after this instance has written the marker, so disarm touches preferences only
     * after an arm.
     */
    private var reactStartupArmed = false
    /**
     * Set once startup has completed, after which arm is ignored for the rest of this activity's
     * life.
     */
    private var reactStartupChecked = false
    /**
     * Compose state, so the UI recomposes when recovery turns on; only this class can set it.
     */
    internal var nativeCatalogRecovery by mutableStateOf(false)
        private set

    // Persists a marker before the React Native catalog mounts, so that an interrupted
    // startup makes the next launch fall back to the native catalog.
    internal fun armReactStartup() {
        // No re-arming after completion or during recovery, so a finished session never leaves a
        // stale marker.
        if (reactStartupChecked || nativeCatalogRecovery) return
        reactStartupArmed = true
        // commit() writes synchronously, so the marker is on disk before the catalog can take the
        // process down.
        getSharedPreferences("bhoom", MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_REACT_STARTUP_PENDING, true)
            .commit()
    }

    internal fun disarmReactStartup() {
        // Without an earlier arm this returns at once and does no disk write.
        if (!reactStartupArmed) return
        reactStartupArmed = false
        getSharedPreferences("bhoom", MODE_PRIVATE)
            .edit()
            .remove(PREF_REACT_STARTUP_PENDING)
            .commit()
    }

    internal fun completeReactStartup() {
        reactStartupChecked = true
        disarmReactStartup()
    }

    /**
     * Also completes startup, so no marker from this session survives into the next launch.
     */
    internal fun recoverNativeCatalog() {
        nativeCatalogRecovery = true
        completeReactStartup()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A null handler and a false result both fall through to normal dispatch.
        if (embeddedTvRemoteHandler?.invoke(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    internal fun applyPhoneOrientation(mode: PhoneOrientation) {
        // Orientation is left alone on TV and while PiP is active or still being entered.
        if (isTv(this) || inPip || pipEntering || isInPictureInPictureMode) return
        val orientation = when (mode) {
            // KEEP returns from the whole function and leaves the current orientation unchanged.
            PhoneOrientation.KEEP -> return
            PhoneOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            PhoneOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            PhoneOrientation.USER -> ActivityInfo.SCREEN_ORIENTATION_USER
        }
        if (requestedOrientation != orientation) requestedOrientation = orientation
    }

    fun pipSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    var pipSource: PlayerView? = null
    var pipAllowed = false
    /**
     * True from the enter call until the mode-change callback, which blocks a second entry and any
     * orientation change in between.
     */
    var pipEntering = false
        private set
    var inPip by mutableStateOf(false)
        private set
    var playerImmersive by mutableStateOf(false)
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        pipEntering = false
        // Leaving PiP while PiP is no longer allowed puts the phone back in portrait.
        if (!isInPictureInPictureMode && !pipAllowed) applyPhoneOrientation(PhoneOrientation.PORTRAIT)
    }
    fun pip() {
        if (!pipAllowed || !pipSupported() || inPip || pipEntering || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val builder = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        val rect = android.graphics.Rect()
        // For example, a player scrolled off screen gives false or an empty rect, so no source
        // hint is set.
        val hasVisibleSource = pipSource?.getGlobalVisibleRect(rect) == true
        if (hasVisibleSource && !rect.isEmpty) builder.setSourceRectHint(rect)
        pipEntering = true
        // A thrown exception counts as not entered, so pipEntering is reset and a toast is shown.
        val entered = runCatching { enterPictureInPictureMode(builder.build()) }.getOrDefault(false)
        if (!entered) {
            pipEntering = false
            Toast.makeText(this, "Picture-in-picture unavailable. Check app permissions.", Toast.LENGTH_SHORT).show()
        }
    }
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pip()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Content draws edge-to-edge, behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        Integration.initialize(this)
        applyPhoneOrientation(PhoneOrientation.PORTRAIT)
        val prefs = getSharedPreferences("bhoom", MODE_PRIVATE)
        // A marker left over from the previous launch means the React catalog never finished starting.
        if (!isTv(this) && prefs.getBoolean(PREF_REACT_STARTUP_PENDING, false)) {
            // The marker is removed at once, so recovery applies to this session only and is not
            // repeated on later launches.
            nativeCatalogRecovery = true
            prefs.edit().remove(PREF_REACT_STARTUP_PENDING).commit()
            Log.w("BhoomCatalog", "Previous catalog startup interrupted; using native recovery for this session")
        }
        setContent {
            // The activity and prefs are passed down so composables can call back into these
            // methods.
            MainActivityOnCreateContent(savedInstanceState, this@MainActivity, prefs)()
        }
    }

}
