/*
 * Renders a section heading built from the channel's language and category, for example "Hindi
 * News", with the size of related shown as the channel count.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SectionTitleItem(
    private val channel: Channel,
    private val related: List<Channel>
) {

    @Composable
    fun LazyItemScope.Content() {
        SectionTitle("${channel.language} ${channel.category}", "${related.size} channels")
    }
}
