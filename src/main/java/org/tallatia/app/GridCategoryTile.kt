/*
 * Renders one category tile in a lazy TV browse grid. It derives the tile's count, its grid key
 * and the key of the tile to its right. It then hands BrowseTile a focus requester from the grid
 * navigation and two remembered actions. One action ends a pending focus restore, and the other
 * enters the category's content through the shared browse, catalog and entry states.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GridCategoryTile(
    private val items: List<String>,
    private val tvCategoryCounts: Map<String, Int>,
    private val gridRight: TvGridRightNavigation,
    private val categories: List<String>,
    private val tvBrowseReturnKey: MutableState<String?>,
    private val tvBrowseOrigin: MutableState<String?>,
    private val tab: MutableState<String>,
    private val tvBrowseRestore: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val language: MutableState<String>,
    private val tvContentEntryPending: MutableState<Boolean>,
    private val tvWaitingForCatalog: MutableState<Boolean>,
    private val tvEntryRequest: MutableIntState,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val count = tvCategoryCounts[item] ?: 0
        val gridKey = "cat-$item"
        val nextCategoryKey = nextTvGridTileIndex(index, categories.size)?.let { "cat-${categories[it]}" }
        // Only the tile whose key matches the saved return key asks for focus on launch, and only
        // while the restore flag is set; for the item News, the key is cat-News.
        val restoreToCategory = tvBrowseRestore.value && tvBrowseReturnKey.value == gridKey
        // The remember keys are the state holders themselves, not their values, so the actions are
        // rebuilt only when a holder or the item changes.
        val onRestoreComplete = remember(tvBrowseReturnKey) {
            BrowseReturnReset(tvBrowseRestore, tvBrowseReturnKey)
        }
        val onActivateContent = remember(
            tvBrowseOrigin,
            tab,
            tvBrowseReturnKey,
            item,
        ) {
            BrowseCategoryEntry(
                item,
                tab,
                tvBrowseOrigin,
                tvBrowseReturnKey,
                tvBrowseRestore,
                category,
                language,
                tvContentEntryPending,
                tvWaitingForCatalog,
                tvEntryRequest,
            )
        }
        BrowseTile(
            item,
            count,
            centered = false,
            restoreFocusOnLaunch = restoreToCategory,
            onRestoreFocusComplete = onRestoreComplete,
            onActivate = onActivateContent,
            navigation = gridRight.tile(gridKey, nextCategoryKey),
        )
    }
}
