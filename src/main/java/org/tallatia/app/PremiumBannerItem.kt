/*
 * Wraps the premium visibility banner as a lazy-list item and passes the caller's onPremium
 * callback through unchanged.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PremiumBannerItem(
    private val onPremium: () -> Unit
) {

    @Composable
    fun LazyItemScope.Content() {
        PremiumVisibilityBanner(onPremium)
    }
}
