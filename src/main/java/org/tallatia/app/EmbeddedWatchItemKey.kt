/*
 * Maps a list index to the key of the channel at that index.
 */
package org.tallatia.app

internal class EmbeddedWatchItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
