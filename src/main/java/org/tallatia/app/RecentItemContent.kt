/*
 * Builds the "Recently added" section of the Home list from the twenty channels with the highest
 * ids, and passes PremiumSection a see-all action that calls premiumPhoneGo with the shared
 * navigation and search state and the "Latest" target. The action is remembered and recreated
 * only when one of its captured inputs differs from the previous composition. The sorted list is
 * rebuilt on every run and is not cached.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun LazyItemScope.RecentlyAddedSection(
    channels: List<Channel>,
    open: (Channel) -> Unit,
    reactReturnSnapshot: MutableState<String?>,
    tab: String,
    channelsOrigin: MutableState<String?>,
    categoryLanguageMode: MutableState<Boolean>,
    searchExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    language: MutableState<String?>,
    category: MutableState<String?>,
    changeTab: (String) -> Unit
) {
        // For example, ids 3, 25 and 7 become 25, 7, 3. A list shorter than twenty is kept whole,
        // and an empty list yields an empty section.
        val recent = channels.sortedByDescending { it.id }.take(20)
        val onAll = rememberSeeAll("Latest", tab, changeTab, reactReturnSnapshot, channelsOrigin, categoryLanguageMode, keyboard, searchExpanded, query, language, category)
        PremiumSection(
            "Recently added",
            recent,
            open,
            onAll
        )
}
