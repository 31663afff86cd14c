/*
 * Returns the content type "tv-channel" for every index after reading items[index].
 */
package org.tallatia.app

internal class TvChannelContentType(
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].let { "tv-channel" }
}
