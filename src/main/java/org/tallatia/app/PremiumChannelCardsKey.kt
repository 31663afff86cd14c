/*
 * Maps a list index to its channel's key; a bad index throws.
 */
package org.tallatia.app

internal class PremiumChannelCardsKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
