/*
 * Seven colour slots for one theme, each held as a Long.
 */
package org.tallatia.app

data class AppearancePalette(
    val background: Long,
    val surface: Long,
    val card: Long,
    val navigation: Long,
    val text: Long,
    val muted: Long,
    val border: Long,
)
