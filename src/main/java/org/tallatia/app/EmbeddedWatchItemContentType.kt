/*
 * Maps a list index to the content type of the channel there, which may be null.
 */
package org.tallatia.app

internal class EmbeddedWatchItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
