/*
 * Adapts an item-aware span lambda to the two-argument span function a lazy grid takes, looking
 * the item up by index.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that position.
class GridItemSpanAlt<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The passed scope is applied as span's receiver, which gives the lambda the grid's line-span
     * information along with the item.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(index, items[index])
}
