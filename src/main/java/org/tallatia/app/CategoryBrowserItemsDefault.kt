/*
 * A content-type function that returns null for every grid item.
 */
package org.tallatia.app

// Default content type for grid items: none.
internal object CategoryBrowserItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
