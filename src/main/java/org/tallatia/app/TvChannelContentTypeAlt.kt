/*
 * Gives every index the fixed content type "tv-channel", whatever channel is there.
 */
package org.tallatia.app

internal class TvChannelContentTypeAlt(
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].let { "tv-channel" }
}
