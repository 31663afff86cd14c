/*
 * Renders language chips tied to the shared lang state. The current value is passed in as the
 * selection, and the chip callback writes the chosen language back into lang.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class PremiumChipsItem(
    private val langs: List<String>,
    private val lang: MutableState<String>
) {

    @Composable
    fun LazyItemScope.Content() {
        // The setter is remembered for each state object, so the chips receive the same callback
        // on every recomposition.
        PremiumChips(lang.value, langs, true, remember(lang) { { lang.value = it } })
    }
}
