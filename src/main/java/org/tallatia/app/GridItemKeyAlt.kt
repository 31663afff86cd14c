/*
 * Turns an item-aware key lambda into an index-only key function; the index must lie within items.
 */
package org.tallatia.app

// Maps a grid index to the key of the item at that position.
class GridItemKeyAlt<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
