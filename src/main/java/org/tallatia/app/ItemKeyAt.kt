/*
 * Maps a list index to the key of that item; out-of-range indices throw.
 */
package org.tallatia.app

private class ItemKeyAt(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
