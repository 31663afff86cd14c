/*
 * Turns a key function of index and channel into an index-only lookup over items.
 */
package org.tallatia.app

internal class TvChannelItemKey(
    private val key: (index: Int, item: Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
