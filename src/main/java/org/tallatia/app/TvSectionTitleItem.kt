/*
 * Labels the channel grid with a heading chosen from the current tab and a count of the filtered
 * channels.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TvSectionTitleItem(
    private val filtered: List<Channel>,
    private val tab: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Any tab name not matched falls back to "Live channels". For example, "Saved" with 12
        // filtered channels shows "Favourites" and "12 channels".
        val title = when (tab.value) {
            "Home" -> "Explore channels"
            "Saved" -> "Favourites"
            "Recent" -> "Recently watched"
            "Latest" -> "Latest channels"
            "Premium" -> "Premium channels"
            else -> "Live channels"
        }
        TvSectionTitle(title, "${filtered.size} channels")
    }
}
