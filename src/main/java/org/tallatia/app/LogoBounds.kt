/*
 * Immutable value holding left, top, right and bottom integer edges of a rectangle.
 */
package org.tallatia.app

data class LogoBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
