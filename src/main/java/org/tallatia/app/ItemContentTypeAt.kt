/*
 * Maps a list index to that item's content type; out-of-range indices throw.
 */
package org.tallatia.app

private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
