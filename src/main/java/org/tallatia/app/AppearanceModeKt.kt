/*
 * Turns a saved mode name into an AppearanceMode and picks the colour set for a mode. Phones and
 * TVs read the saved value differently. On phones AMOLED_BLACK is never restored, while on TVs it
 * is the default.
 */
@file:JvmName("AppearanceModeKt")

package org.tallatia.app

/**
 * A saved "AMOLED_BLACK" comes back as MODERN_DARK. A null or unknown value falls back to the
 * legacy flag, so true gives LIGHT and false gives MODERN_DARK.
 */
fun readAppearanceMode(saved: String?, legacyLight: Boolean): AppearanceMode = when (saved) {
    "MODERN_DARK" -> AppearanceMode.MODERN_DARK
    "LIGHT" -> AppearanceMode.LIGHT
    "AMOLED_BLACK" -> AppearanceMode.MODERN_DARK
    else -> if (legacyLight) AppearanceMode.LIGHT else AppearanceMode.MODERN_DARK
}

/**
 * Null or any unrecognised name gives AMOLED_BLACK.
 */
fun readTvAppearanceMode(saved: String?): AppearanceMode = when (saved) {
    "MODERN_DARK" -> AppearanceMode.MODERN_DARK
    "LIGHT" -> AppearanceMode.LIGHT
    else -> AppearanceMode.AMOLED_BLACK
}

/**
 * The arguments follow AppearancePalette's order: background, surface, card, navigation, text,
 * muted, border.
 */
fun appearancePalette(mode: AppearanceMode): AppearancePalette = when (mode) {
    AppearanceMode.LIGHT -> AppearancePalette(0xFFF7F8FA, 0xFFFFFFFF, 0xFFF0F2F5, 0xFFFFFFFF, 0xFF171B22, 0xFF555E6B, 0xFFDDE1E7)
    AppearanceMode.AMOLED_BLACK -> AppearancePalette(0xFF000000, 0xFF101010, 0xFF141414, 0xFF101010, 0xFFF5F7FA, 0xFFB9B9B9, 0xFF292929)
    AppearanceMode.MODERN_DARK -> AppearancePalette(0xFF101318, 0xFF161B22, 0xFF1C232D, 0xFF161B22, 0xFFF5F7FA, 0xFFB9C2CC, 0xFF303843)
}

const val CHANNEL_LOGO_BACKGROUND = 0xFF1C232D
