/*
 * Index-to-key adapter; unlike ItemKeyAt, its key function may return null.
 */
package org.tallatia.app

private class NullableItemKeyAt(private val key: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
