/*
 * Maps playback state to one of four presentations. It also decides whether an existing player may
 * be kept for the current token.
 */
package org.tallatia.app

internal enum class PlaybackPresentation {
    CATALOG,
    WATCH,
    MINI,
    PIP
}

/**
 * Checks run in order, so an inactive session is CATALOG even in PiP. PiP outranks minimized, so
 * inPip and minimized both true give PIP.
 */
internal fun playbackPresentation(
    active: Boolean,
    tv: Boolean,
    minimized: Boolean,
    inPip: Boolean
): PlaybackPresentation = when {
    !active -> PlaybackPresentation.CATALOG
    tv -> PlaybackPresentation.WATCH      // TV has no mini or PiP presentation
    inPip -> PlaybackPresentation.PIP
    minimized -> PlaybackPresentation.MINI
    else -> PlaybackPresentation.WATCH
}

/**
 * Whether the current player may be kept: its owner must match [token], and a premium channel
 * additionally needs a non-blank token and an active premium entitlement.
 */
internal fun canRetainPlayback(
    owner: String?,
    token: String,
    premium: Boolean,
    activePremium: Boolean
): Boolean = owner != null && owner == token && (!premium || (token.isNotBlank() && activePremium))
