/*
 * Index-to-content-type adapter; an index outside items throws IndexOutOfBoundsException.
 */
package org.tallatia.app

private class SecondItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
