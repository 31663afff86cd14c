/*
 * Builds the "Other channels" section of the Home list by passing the given channels and open
 * callback to PremiumSection, together with a see-all action. That action calls premiumPhoneGo
 * with the shared tab, search, language and category state and the "Channels" target. The action
 * is remembered and rebuilt only when one of its captured inputs has changed, so recompositions
 * with unchanged state reuse the same lambda.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun LazyItemScope.UnlabelledSection(
    other: List<Channel>,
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
        // The list is shown as given, with no sorting or limit.
        PremiumSection(
            "Other channels",
            other,
            open,
            onAll
        )
}
