/*
 * Shows the related channels as a premium rail inside a lazy list and hands openChannel to the
 * rail unchanged as its callback.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PremiumRailItem(
    private val related: List<Channel>,
    private val openChannel: (Channel) -> Unit
) {

    @Composable
    fun LazyItemScope.Content() {
        PremiumRail(related, openChannel, true)
    }
}
