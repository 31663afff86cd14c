/*
 * Singleton ignoring its input; returns null for every item, including null itself.
 */
package org.tallatia.app

// Default content type: every item maps to null.
private object SecondNullKeyProvider : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
