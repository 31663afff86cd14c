/*
 * Heading for the remaining channels. Its count comes from the size of more, so a list of 12 reads
 * "12 channels".
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MoreChannelsTitleItem(
    private val more: List<Channel>
) {

    @Composable
    fun LazyItemScope.Content() {
        SectionTitle("More channels", "${more.size} channels")
    }
}
