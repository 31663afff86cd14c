/*
 * Lets a lazy grid key lookup take only an index; the item itself is read from items.
 */
package org.tallatia.app

// Maps a grid index to the key of the item at that position.
class GridItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
