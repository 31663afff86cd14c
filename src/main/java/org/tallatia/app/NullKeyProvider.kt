/*
 * Stateless singleton whose argument is never read, so any input, null included, works.
 */
package org.tallatia.app

// Default content type: every item maps to null.
private object NullKeyProvider : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
