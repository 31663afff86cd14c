/*
 * Draws one tile of the language browse grid for a given index and hands all rendering to
 * BrowseTile. Each tile is identified by the key "lang-" plus its name. That key links it to
 * right-navigation through gridRight and to focus restoring through tvBrowseReturnKey. A click
 * enters the language's channels on Live through BrowseLanguageEntry.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One language tile of the TV browse grid.
class GridLanguageTile(
    private val items: List<String>,
    private val tvLanguageCounts: Map<String, Int>,
    private val gridRight: TvGridRightNavigation,
    private val languages: List<String>,
    private val tvBrowseReturnKey: MutableState<String?>,
    private val tvBrowseOrigin: MutableState<String?>,
    private val tab: MutableState<String>,
    private val tvBrowseRestore: MutableState<Boolean>,
    private val language: MutableState<String>,
    private val category: MutableState<String>,
    private val tvContentEntryPending: MutableState<Boolean>,
    private val tvWaitingForCatalog: MutableState<Boolean>,
    private val tvEntryRequest: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val lang = items[index]
        // A language missing from tvLanguageCounts shows a count of zero.
        val count = tvLanguageCounts[lang] ?: 0
        // Right-navigation target is the next tile in the grid, if any.
        val nextIndex = nextTvGridTileIndex(index, languages.size)
        // The current key comes from items, but the next key comes from languages, so both lists
        // must share order. A null nextIndex gives no right target.
        val navigation = gridRight.tile("lang-$lang", nextIndex?.let { "lang-" + languages[it] })
        // Only the tile whose key matches the stored return key restores focus, for example
        // "lang-Hindi" restores only the Hindi tile, and only while tvBrowseRestore is set.
        val restoreFocus = tvBrowseRestore.value && tvBrowseReturnKey.value == "lang-$lang"
        // Clearing both the flag and the key makes the restore happen once, and no tile matches
        // afterwards.
        val onRestored = remember(tvBrowseReturnKey) {
            {
                tvBrowseRestore.value = false
                tvBrowseReturnKey.value = null
            }
        }
        val onClick = remember(tvBrowseOrigin, tab, tvBrowseReturnKey, lang) {
            BrowseLanguageEntry(
                lang, tab, tvBrowseOrigin, tvBrowseReturnKey, tvBrowseRestore, language, category,
                tvContentEntryPending, tvWaitingForCatalog, tvEntryRequest,
            )
        }
        BrowseTile(lang, count, true, restoreFocus, onRestored, navigation, onClick)
    }
}
