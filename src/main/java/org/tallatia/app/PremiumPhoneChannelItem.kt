/*
 * Builds the phone home screen's hero carousel from the home slides and gives it a remembered
 * click handler. When premium is not visible, premium slides call premiumPhoneGo with "Premium"
 * and pass along the tab, navigation and search state it takes. All other slides open directly.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun LazyItemScope.ChannelsFeaturedSection(
    homeSlides: List<Channel>,
    premiumVisible: Boolean,
    reactReturnSnapshot: MutableState<String?>,
    tab: String,
    channelsOrigin: MutableState<String?>,
    categoryLanguageMode: MutableState<Boolean>,
    searchExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    language: MutableState<String?>,
    category: MutableState<String?>,
    changeTab: (String) -> Unit,
    open: (Channel) -> Unit,
) {
    // Every captured state and callback is a key, so the lambda is recreated whenever any of them
    // changes instead of keeping stale values.
    val slideOpen = remember(premiumVisible, reactReturnSnapshot, tab, channelsOrigin, categoryLanguageMode, searchExpanded, query, keyboard, language, category, changeTab, open) {
        { channel: Channel ->
            // Locked premium slides lead to the Premium tab instead of playing.
            if (channel.premium && !premiumVisible) {
                premiumPhoneGo(tab, changeTab, reactReturnSnapshot, channelsOrigin, categoryLanguageMode, keyboard, searchExpanded, query, language, category, "Premium")
            } else {
                open(channel)
            }
        }
    }
    PremiumHero(homeSlides, slideOpen)
}
