/*
 * Maps a list index to its channel's content type, which may be null.
 */
package org.tallatia.app

internal class PremiumChannelCardsContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
