/*
 * Renders one grid cell per channel as a full-width PremiumChannelCard with no remove action,
 * opening it through an action that also holds the keyboard controller.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController

private class ChannelGridItemKeyboard(private val items: List<Channel>, private val keyboard: SoftwareKeyboardController?, private val open: (Channel) -> Unit) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]

        val modifier = Modifier.fillMaxWidth()
        // Keyed on keyboard, open and channel, so a new controller or callback rebuilds the
        // action; keyboard may be null.
        val open = remember(keyboard, open, channel) { PremiumPhoneOpenAction(keyboard, open, channel) }

        PremiumChannelCard(channel, modifier, open, null)
    }
}
