/*
 * Pure decision functions for how the phone screen and the embedded player respond to the
 * watch-rotation setting. The TV and PiP never change orientation.
 */
package org.tallatia.app

fun phoneOrientation(tv: Boolean, inPip: Boolean, watching: Boolean, rotation: WatchRotation): PhoneOrientation = when {
    tv || inPip -> PhoneOrientation.KEEP   // the TV and the PiP window keep their orientation
    !watching -> PhoneOrientation.PORTRAIT // outside the watch screen a phone stays portrait
    rotation == WatchRotation.FULLSCREEN -> PhoneOrientation.LANDSCAPE
    rotation == WatchRotation.RETURN_PORTRAIT -> PhoneOrientation.PORTRAIT
    else -> PhoneOrientation.USER
}

/**
 * On a phone held landscape, AUTO lays the player out full screen. The same state on a TV stays
 * embedded.
 */
fun embeddedFullscreenLayout(tv: Boolean, landscape: Boolean, rotation: WatchRotation): Boolean =
    rotation == WatchRotation.FULLSCREEN || (!tv && landscape && rotation == WatchRotation.AUTO) // on TV only an explicit FULLSCREEN counts

fun embeddedFullscreenExit(tv: Boolean): WatchRotation =
    if (tv) WatchRotation.AUTO else WatchRotation.RETURN_PORTRAIT

/**
 * Both ranges are inclusive: 30 and 330 count as upright, while 31 and 329 don't.
 */
fun uprightPhoneAngle(degrees: Int): Boolean =
    degrees in 0..30 || degrees in 330..359 // within 30 degrees of upright
