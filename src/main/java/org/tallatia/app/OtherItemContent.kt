/*
 * Builds the "Other channels" section of a lazy list by passing the given channels and open
 * callback to PremiumSection, together with a see-all action. That action calls premiumPhoneGo
 * with the shared tab, search, language and category state and the "Channels" target. The action
 * is remembered in the composer and rebuilt only when one of its captured inputs has changed, so
 * recompositions with unchanged state reuse the same lambda.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.SoftwareKeyboardController

private class OtherItemContent(
    private val other: List<Channel>,
    private val open: (Channel) -> Unit,
    private val reactReturnSnapshot: MutableState<String>,
    private val tab: String,
    private val channelsOrigin: MutableState<String>,
    private val categoryLanguageMode: MutableState<Boolean>,
    private val searchExpanded: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val language: MutableState<String>,
    private val category: MutableState<String>,
    private val changeTab: (String) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Masked change bits equal to 16, together with a composer that can skip, mean this item
        // keeps its earlier output and returns at once.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1357528297,
                changed,
                -1,
                "org.tallatia.app.PremiumPhone.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:2376)"
            )
        }
        composer.startReplaceGroup(-1224400529)
        // Every changed() call runs because or does not short-circuit, which keeps the remembered
        // slots aligned. other and open are left out because the lambda does not use them.
        val invalid = composer.changed(reactReturnSnapshot) or composer.changed(tab) or
            composer.changed(channelsOrigin) or composer.changed(categoryLanguageMode) or
            composer.changed(searchExpanded) or composer.changed(query) or
            composer.changed(keyboard) or composer.changed(language) or
            composer.changed(category) or composer.changed(changeTab)
        val remembered = composer.rememberedValue()
        // A stored value of Composer.Empty means nothing is remembered yet, so a fresh lambda is
        // built and stored.
        val onAll: () -> Unit = if (invalid || remembered === Composer.Empty) {
            val value: () -> Unit = {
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
                    "Channels"
                )
            }
            composer.updateRememberedValue(value)
            value
        } else {
            @Suppress("UNCHECKED_CAST")
            remembered as () -> Unit
        }
        // Closes the replace group opened before the remember step; the two must stay paired.
        composer.endReplaceGroup()
        // The list is shown as given, with no sorting or limit, and 6 is passed as the change
        // flags.
        PremiumSection(
            "Other channels",
            other,
            open,
            onAll,
            composer,
            6
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
