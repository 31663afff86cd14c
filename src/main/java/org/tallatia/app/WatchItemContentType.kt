/*
 * Maps each list position to its item's content type through the per-item lambda.
 */
package org.tallatia.app

class WatchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
