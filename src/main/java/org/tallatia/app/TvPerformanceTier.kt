/*
 * Holds fixed tuning values per tier: a logo pixel size, a cache fraction and three millisecond
 * timings, each growing from LIGHT to STANDARD.
 */
package org.tallatia.app

internal enum class TvPerformanceTier(
    val logoPixels: Int,
    val cacheFraction: Double,
    val sidebarMillis: Int,
    val focusMillis: Int,
    val rowMillis: Int,
) {
    LIGHT(logoPixels = 320, cacheFraction = 0.12, sidebarMillis = 180, focusMillis = 80, rowMillis = 140),
    BALANCED(logoPixels = 384, cacheFraction = 0.18, sidebarMillis = 220, focusMillis = 100, rowMillis = 160),
    STANDARD(logoPixels = 512, cacheFraction = 0.25, sidebarMillis = 260, focusMillis = 130, rowMillis = 180),
}
