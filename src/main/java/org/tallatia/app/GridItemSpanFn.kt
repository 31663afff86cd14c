/*
 * Adapts an item-aware span lambda, which takes the span scope as its receiver, to the plain
 * two-argument form a grid span parameter expects.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that position.
class GridItemSpanFn<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the receiver of span, so the lambda can read scope members such as
     * maxLineSpan, and index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(index, items[index])
}
