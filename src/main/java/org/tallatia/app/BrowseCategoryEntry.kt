/*
 * A click callback that switches to the Live tab filtered to one category and records where
 * browsing began so it can be returned to. It writes the shared Compose state in a fixed order,
 * then calls requestTvContent.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BrowseCategoryEntry(
    private val name: String,
    private val tab: MutableState<String>,
    private val tvBrowseOrigin: MutableState<String?>,
    private val tvBrowseReturnKey: MutableState<String?>,
    private val tvBrowseRestore: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val language: MutableState<String>,
    private val tvContentEntryPending: MutableState<Boolean>,
    private val tvWaitingForCatalog: MutableState<Boolean>,
    private val tvEntryRequest: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // This must run before tab becomes Live, or the origin would always read Live.
        tvBrowseOrigin.value = tab.value
        // The cat- prefix keeps category keys apart from lang- keys, so the name News gives
        // cat-News.
        tvBrowseReturnKey.value = "cat-$name"
        tvBrowseRestore.value = false
        category.value = name
        // The language filter goes back to All so that only the chosen category narrows the list.
        language.value = "All"
        tab.value = "Live"
        requestTvContent(tvContentEntryPending, tvWaitingForCatalog, tvEntryRequest)
    }
}
