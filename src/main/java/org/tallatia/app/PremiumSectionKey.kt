/*
 * Looks up the channel at an index and returns its key from the supplied function.
 */
package org.tallatia.app

internal class PremiumSectionKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
