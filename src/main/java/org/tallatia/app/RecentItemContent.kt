/*
 * Builds the "Recently added" section of a lazy list from the twenty channels with the highest
 * ids, and passes PremiumSection a see-all action that calls premiumPhoneGo with the shared
 * navigation and search state and the "Latest" target. The action is cached in the composer's
 * remembered slot and recreated only when one of its captured inputs differs from the previous
 * composition. The sorted list is rebuilt on every run and is not cached.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.SoftwareKeyboardController

private class RecentItemContent(
    private val channels: List<Channel>,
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
        // When the masked change bits equal 16 and the composer can skip, the previous output
        // stays and neither the sort nor the section runs again.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1369635816,
                changed,
                -1,
                "org.tallatia.app.PremiumPhone.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:2373)"
            )
        }
        // For example, ids 3, 25 and 7 become 25, 7, 3. A list shorter than twenty is kept whole,
        // and an empty list yields an empty section.
        val recent = channels.sortedByDescending { it.id }.take(20)
        composer.startReplaceGroup(-1224400529)
        // The or operator evaluates all ten changed() calls every time, which keeps the composer's
        // slot sequence the same between compositions.
        val invalid = composer.changed(reactReturnSnapshot) or composer.changed(tab) or
            composer.changed(channelsOrigin) or composer.changed(categoryLanguageMode) or
            composer.changed(searchExpanded) or composer.changed(query) or
            composer.changed(keyboard) or composer.changed(language) or
            composer.changed(category) or composer.changed(changeTab)
        val remembered = composer.rememberedValue()
        // Creates the lambda on first composition, when the slot is Composer.Empty, or whenever
        // any captured input changed.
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
                    "Latest"
                )
            }
            composer.updateRememberedValue(value)
            value
        } else {
            @Suppress("UNCHECKED_CAST")
            remembered as () -> Unit
        }
        composer.endReplaceGroup()
        // Passes 6 as the change flags instead of forwarding the flags this item received.
        PremiumSection(
            "Recently added",
            recent,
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
