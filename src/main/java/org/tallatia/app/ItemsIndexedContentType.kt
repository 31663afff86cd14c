/*
 * Supplies the lazy grid's content-type callback, returning one fixed type for every index.
 */
package org.tallatia.app

/** Every category tile shares the same content type. */
internal class ItemsIndexedContentType(
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "tv-browse"
    }
}
