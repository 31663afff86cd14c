/*
 * A stateless singleton that ignores its argument, so one instance serves every list.
 */
package org.tallatia.app

/** Default content type: every item maps to null. */
internal object PremiumRailItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
