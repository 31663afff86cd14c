/*
 * Gives index plus one, or null at the last tile or for an out-of-range index.
 */
package org.tallatia.app

fun nextTvGridTileIndex(index: Int, count: Int): Int? =
    (index + 1).takeIf { index in 0 until count - 1 && count > 0 }
