/*
 * A content-type function that returns null for every item it is given.
 */
package org.tallatia.app

internal object EmbeddedWatchDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
