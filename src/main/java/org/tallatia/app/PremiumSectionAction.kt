/*
 * Wraps a click that opens the Channels target for one language by calling premiumPhoneGo with the
 * shared tab, search and filter state plus lang.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PremiumSectionAction(
    private val lang: String,
    private val tab: String,
    private val changeTab: (String) -> Unit,
    private val reactReturnSnapshot: MutableState<String?>,
    private val channelsOrigin: MutableState<String?>,
    private val categoryLanguageMode: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val searchExpanded: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val language: MutableState<String?>,
    private val category: MutableState<String?>
) : () -> Unit {
    /**
     * Unlike the see-all actions, this call also passes lang after "Channels", so the target opens
     * with that language.
     */
    override fun invoke() {
        premiumPhoneGo(
            tab,
            changeTab,
            reactReturnSnapshot,
            channelsOrigin,
            categoryLanguageMode,
            keyboard,
            searchExpanded,
            query,
            language,
            category,
            "Channels",
            lang
        )
    }
}
