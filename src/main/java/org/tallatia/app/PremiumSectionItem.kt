/*
 * Renders one Home row for one language: the channels in that language are gathered with the
 * highest id first, and a remembered PremiumSectionAction, built from the shared screen state, is
 * handed to PremiumSection along with them. The MutableState parameters are held by reference and
 * passed through unchanged, so this row never reads or writes them itself.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun LazyItemScope.LanguageItem(
    lang: String,
    channels: List<Channel>,
    open: (Channel) -> Unit,
    reactReturnSnapshotDelegate: MutableState<String?>,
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
        // Exact match on language, so a language with no channels yields an empty list. Sorting is
        // stable: ids 3, 7, 5 come out as 7, 5, 3, and equal ids keep their order.
        val languageChannels = channels.filter { it.language == lang }.sortedByDescending { it.id }

        val action = remember(
            reactReturnSnapshotDelegate,
            tab,
            channelsOrigin,
            categoryLanguageMode,
            searchExpanded,
            query,
            keyboard,
            language,
            category,
            changeTab,
            lang
        ) {
            PremiumSectionAction(
                lang,
                tab,
                changeTab,
                reactReturnSnapshotDelegate,
                channelsOrigin,
                categoryLanguageMode,
                keyboard,
                searchExpanded,
                query,
                language,
                category
            )
        }

        PremiumSection(lang, languageChannels, open, action)
}
