/*
 * Renders one lazy-list row per entry of items. The row index picks a language, and the channels
 * in that language are gathered with the highest id first. A remembered PremiumSectionAction,
 * built from the shared screen state, is handed to PremiumSection along with them. The
 * MutableState fields are held by reference and passed through unchanged, so this class never
 * reads or writes them itself. The scope argument is unused; only index drives the row.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

private class PremiumSectionItem(
    private val items: List<String>,
    private val channels: List<Channel>,
    private val open: (Channel) -> Unit,
    private val reactReturnSnapshotDelegate: MutableState<Triple<List<String>, String, String?>?>,
    private val tab: String,
    private val channelsOrigin: MutableState<String>,
    private val categoryLanguageMode: MutableState<Boolean>,
    private val searchExpanded: MutableState<Boolean>,
    private val query: MutableState<TextFieldValue>,
    private val keyboard: SoftwareKeyboardController?,
    private val language: MutableState<String>,
    private val category: MutableState<String>,
    private val changeTab: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val lang = items[index]

        // Exact match on language, so a language with no channels yields an empty list. Sorting is
        // stable: ids 3, 7, 5 come out as 7, 5, 3, and equal ids keep their order.
        val ls = channels.filter { it.language == lang }.sortedByDescending { it.id }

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

        PremiumSection(lang, ls, open, action)
    }
}
