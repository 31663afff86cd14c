/*
 * Builds the featured row of the Home list by handing the featured channels and the open callback
 * to QuickWatch, along with a see-all action that calls premiumPhoneGo with the shared tab,
 * search, language and category state and the "Channels" target. That action is remembered and
 * rebuilt only when one of its ten captured inputs has changed since the last composition, so
 * QuickWatch otherwise receives the same lambda instance.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun LazyItemScope.FeaturedSection(
    featured: List<Channel>,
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
        val onAll = rememberSeeAll("Channels", tab, changeTab, reactReturnSnapshot, channelsOrigin, categoryLanguageMode, keyboard, searchExpanded, query, language, category)
        QuickWatch(
            featured,
            open,
            onAll
        )
}
