/*
 * Adapts an index-and-item key function into the grid's index-only key callback.
 */
package org.tallatia.app

internal class ItemsIndexedKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
