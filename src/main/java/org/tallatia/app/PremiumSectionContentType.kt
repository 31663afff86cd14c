/*
 * Looks up the channel at an index and returns its content type, possibly null.
 */
package org.tallatia.app

internal class PremiumSectionContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
