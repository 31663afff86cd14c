/*
 * Looks up the item at index, then calls span with the grid scope as receiver; bad indices throw.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(private val span: (LazyGridItemSpanScope.(Any) -> GridItemSpan), private val items: List<Any>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
