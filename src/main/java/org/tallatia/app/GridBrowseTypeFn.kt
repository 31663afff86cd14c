/*
 * Content-type function for the browse grid that returns one constant label for any index.
 */
package org.tallatia.app

// Every browse tile shares the same content type.
class GridBrowseTypeFn(private val items: List<String>) : (Int) -> String {
    override fun invoke(index: Int): String {
        items[index]
        return "tv-browse"
    }
}
