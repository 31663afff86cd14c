/*
 * Mirrors the category entry for one language. It saves the origin tab and a lang- return key,
 * resets category to All, switches to Live, and then calls requestTvContent.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BrowseLanguageEntry(
    private val name: String,
    private val tab: MutableState<String>,
    private val tvBrowseOrigin: MutableState<String?>,
    private val tvBrowseReturnKey: MutableState<String?>,
    private val tvBrowseRestore: MutableState<Boolean>,
    private val language: MutableState<String>,
    private val category: MutableState<String>,
    private val tvContentEntryPending: MutableState<Boolean>,
    private val tvWaitingForCatalog: MutableState<Boolean>,
    private val tvEntryRequest: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // This is read before tab is set to Live, so the origin keeps the tab the user left.
        tvBrowseOrigin.value = tab.value
        // For example, the name Hindi gives lang-Hindi, which is kept apart from cat- keys.
        tvBrowseReturnKey.value = "lang-$name"
        tvBrowseRestore.value = false
        language.value = name
        category.value = "All"
        tab.value = "Live"
        requestTvContent(tvContentEntryPending, tvWaitingForCatalog, tvEntryRequest)
    }
}
