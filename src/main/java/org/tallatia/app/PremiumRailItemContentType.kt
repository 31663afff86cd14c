/*
 * Turns a per-channel content-type function into an index lookup; null results are allowed.
 */
package org.tallatia.app

internal class PremiumRailItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
