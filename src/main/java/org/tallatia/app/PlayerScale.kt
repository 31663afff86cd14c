package org.tallatia.app

/**
 * How the players fill their viewport. The portrait and the full-screen player each keep their
 * own scale.
 */
object PlayerScale {
    /** The whole picture, letterboxed. */
    const val FIT = 0

    /** Fill the viewport, cropping the overflow. */
    const val FILL = 1

    /** Mini and PiP always fit; otherwise the full-screen or the portrait scale applies. */
    fun effective(full: Boolean, mini: Boolean, pip: Boolean, portrait: Int, wide: Int): Int =
        if (mini || pip) PlayerScale.FIT else if (full) wide else portrait
}
