/*
 * Turns a per-channel key function into an index lookup; out-of-range indexes throw.
 */
package org.tallatia.app

internal class PremiumRailItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
