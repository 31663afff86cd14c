/*
 * Builds the featured row of a lazy list by handing the featured channels and the open callback to
 * QuickWatch, along with a see-all action that calls premiumPhoneGo with the shared tab, search,
 * language and category state and the "Channels" target. That action is kept in the composer's
 * remembered slot. It is rebuilt only when one of its ten captured inputs has changed since the
 * last composition, so QuickWatch otherwise receives the same lambda instance.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.SoftwareKeyboardController

private class FeaturedItemContent(
    private val featured: List<Channel>,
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
        // When the masked change bits equal 16 and the composer allows skipping, this item keeps
        // its earlier output and nothing below runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1381743335,
                changed,
                -1,
                "org.tallatia.app.PremiumPhone.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:2372)"
            )
        }
        composer.startReplaceGroup(-1224400529)
        // Uses or rather than || so that every changed() call runs each time, because
        // short-circuiting would leave some inputs unrecorded and shift the remembered slots.
        // featured and open are not checked, since the lambda does not capture them.
        val invalid = composer.changed(reactReturnSnapshot) or composer.changed(tab) or
            composer.changed(channelsOrigin) or composer.changed(categoryLanguageMode) or
            composer.changed(searchExpanded) or composer.changed(query) or
            composer.changed(keyboard) or composer.changed(language) or
            composer.changed(category) or composer.changed(changeTab)
        val remembered = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing stored yet, so the first composition always
        // creates the lambda.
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
        // Must pair with startReplaceGroup so that the remembered slot keeps its position.
        composer.endReplaceGroup()
        QuickWatch(
            featured,
            open,
            onAll,
            composer,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
