/*
 * Draws the main content area of the phone layout, choosing one body from the current tab and
 * whether search is expanded. The choices are a search result grid, a Home list of stacked
 * sections, a category browser, a profile panel, or a channel grid for every other tab. The
 * caller's MutableState holders are passed down unchanged to the sections and to premiumGo, so a
 * tap anywhere can switch tab and set or clear the language, category, search and return state.
 * Three small text composables cover the empty cases.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Owns no state of its own: every list, flag and callback comes from the caller, and each branch
 * reads only the parameters it needs.
 */
@Composable
internal fun PremiumPhoneContent(
    tab: String,
    filtered: List<Channel>,
    landscape: Boolean,
    gridColumns: GridCells,
    keyboard: SoftwareKeyboardController?,
    open: (Channel) -> Unit,
    channels: List<Channel>,
    homeSlides: List<Channel>,
    premiumVisible: Boolean,
    reactReturnSnapshotState: MutableState<String?>,
    channelsOriginState: MutableState<String?>,
    categoryLanguageModeState: MutableState<Boolean>,
    searchExpandedState: MutableState<Boolean>,
    queryState: MutableState<String>,
    languageState: MutableState<String?>,
    categoryState: MutableState<String?>,
    changeTab: (String) -> Unit,
    languages: List<String>,
    loading: Boolean,
    languageGridState: LazyGridState,
    genreGridState: LazyGridState,
    history: List<Channel>,
    filterLanguages: List<String>,
    filterCategories: List<String>,
    toggle: (Channel) -> Unit,
    favourites: Set<String>,
    requestExit: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Keying on tab and the search flag rebuilds the subtree whenever either changes, so grid
        // states created with remember inside it start at the top again. The Category branch uses
        // the hoisted languageGridState and genreGridState, so its scroll position survives tab
        // changes.
        androidx.compose.runtime.key(tab, searchExpandedState.value) { if (searchExpandedState.value) {
            // Search grid
            LazyVerticalGrid(
                columns = gridColumns,
                modifier = Modifier.weight(1f),
                state = androidx.compose.foundation.lazy.grid.rememberLazyGridState(),
                contentPadding = PaddingValues(if (landscape) 6.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (landscape) 8.dp else 16.dp),
                horizontalArrangement = Arrangement.spacedBy(if (landscape) 6.dp else 10.dp)) {
                // Cards are keyed by channel id, and lazy grids reject duplicate keys, so ids in
                // filtered must be unique.
                items(items = filtered, key = { it.id }) { it -> PremiumGridChannelCard(it, Modifier, keyboard) { open(it) } }
                // The span covers the whole row, so the message sits centred across all columns.
                // It appears whenever filtered is empty, whatever the value of loading.
                if (filtered.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { NoChannelsGridMessage() }
            }
        } else { when (tab) {
            "Home" -> {
                // One value sets both the spacing between sections and the padding under the last
                // one.
                val gap = 16f
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(gap.dp),
                    contentPadding = PaddingValues(bottom = gap.dp)) {
                    val featured = channels.filter { it.featured }
                    // Sections are stacked in this order: slides, featured, all channels, one row
                    // per language, then channels with no language. Each optional section is
                    // skipped when its list is empty.
                    if (homeSlides.isNotEmpty()) item {
                        ChannelsFeaturedSection(homeSlides, premiumVisible, reactReturnSnapshotState, tab, channelsOriginState, categoryLanguageModeState, searchExpandedState, queryState, keyboard, languageState, categoryState, changeTab, open)
                    }
                    // Locked premium channels lead to the Premium tab.
                    if (!premiumVisible && channels.any { it.premium }) item {
                        with(PremiumBannerItem { premiumPhoneGo(tab, changeTab, reactReturnSnapshotState, channelsOriginState, categoryLanguageModeState, keyboard, searchExpandedState, queryState, languageState, categoryState, "Premium") }) { Content() }
                    }
                    if (featured.isNotEmpty()) item {
                        FeaturedSection(featured, open, reactReturnSnapshotState, tab, channelsOriginState, categoryLanguageModeState, searchExpandedState, queryState, keyboard, languageState, categoryState, changeTab)
                    }
                    if (channels.isNotEmpty()) item {
                        RecentlyAddedSection(channels, open, reactReturnSnapshotState, tab, channelsOriginState, categoryLanguageModeState, searchExpandedState, queryState, keyboard, languageState, categoryState, changeTab)
                    }
                    // The prefix sets these keys apart from channel ids, and each language in
                    // languages must appear only once.
                    items(items = languages, key = { "language-$it" }) { language ->
                        LanguageItem(language, channels, open, reactReturnSnapshotState, tab, channelsOriginState, categoryLanguageModeState, searchExpandedState, queryState, keyboard, languageState, categoryState, changeTab)
                    }
                    // Channels with a blank language are sorted with featured ones first, and the
                    // stable sort keeps their order within each group. For example, A(not
                    // featured), B(featured), C(not featured) becomes B, A, C.
                    val unlabelled = channels.filter { it.language.isBlank() }.sortedByDescending { it.featured }
                    if (unlabelled.isNotEmpty()) item {
                        UnlabelledSection(unlabelled, open, reactReturnSnapshotState, tab, channelsOriginState, categoryLanguageModeState, searchExpandedState, queryState, keyboard, languageState, categoryState, changeTab)
                    }
                    // Checking loading means an empty list during the first fetch shows nothing,
                    // not a false "no channels" message.
                    if (!loading && channels.isEmpty()) item { NoChannelsMessage() }
                }
            }
            "Category" -> {
                // Language and genre modes each keep their own grid scroll state.
                val modeIsLanguage = categoryLanguageModeState.value
                // The grid state follows the current mode, so flipping between language and genre
                // brings back each mode's own scroll position. Picking a tile opens Channels with
                // only the matching filter (language or category) passed in.
                CategoryBrowser(
                    channels = channels,
                    languageMode = modeIsLanguage,
                    onSetMode = { categoryLanguageModeState.value = it },
                    gridState = if (categoryLanguageModeState.value) languageGridState else genreGridState,
                    modifier = Modifier.weight(1f),
                ) { name, isLanguage ->
                    if (isLanguage) premiumPhoneGo(tab, changeTab, reactReturnSnapshotState, channelsOriginState, categoryLanguageModeState, keyboard, searchExpandedState, queryState, languageState, categoryState, "Channels", language = name)
                    else premiumPhoneGo(tab, changeTab, reactReturnSnapshotState, channelsOriginState, categoryLanguageModeState, keyboard, searchExpandedState, queryState, languageState, categoryState, "Channels", category = name)
                }
            }
            "Account", "Profile" -> Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The profile receives only the two counts. Its two callbacks open the Saved and
                // Recent tabs through the same premiumGo path as the rest of the screen.
                PremiumProfile(favourites.size, history.size, { premiumPhoneGo(tab, changeTab, reactReturnSnapshotState, channelsOriginState, categoryLanguageModeState, keyboard, searchExpandedState, queryState, languageState, categoryState, "Saved") }, { premiumPhoneGo(tab, changeTab, reactReturnSnapshotState, channelsOriginState, categoryLanguageModeState, keyboard, searchExpandedState, queryState, languageState, categoryState, "Recent") }, requestExit)
            }
            else -> {
                // Recent lists the history in its stored order. Every other tab here shows the
                // filtered list.
                val gridItems = if (tab == "Recent") history else filtered
                // This state lives inside the keyed block, so each visit to one of these tabs
                // starts scrolled to the top.
                val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
                LazyVerticalGrid(
                    columns = gridColumns,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = gridState,
                    contentPadding = PaddingValues(if (landscape) 6.dp else 12.dp),
                    verticalArrangement = Arrangement.spacedBy(if (landscape) 8.dp else 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(if (landscape) 6.dp else 10.dp)) {
                    // The filter chips are left out on Recent, because the history list there is
                    // not filtered.
                    if (tab != "Recent") item(key = "filters", span = { GridItemSpan(maxLineSpan) }) {
                        FilterChipsSection(filterLanguages, languageState, filterCategories, categoryState)
                    }
                    // The count label takes a full row above the cards and is given the same list
                    // the cards show.
                    item(key = "channel-count", span = { GridItemSpan(maxLineSpan) }) { ChannelCountLabel(tab, gridItems) }
                    items(items = gridItems, key = { it.id }) { it -> PremiumGridChannelCard(it, Modifier, tab = tab, saved = it.id.toString() in favourites, onToggle = { toggle(it) }) { open(it) } }
                    // As on Home, the empty message waits until loading is false.
                    if (gridItems.isEmpty() && !loading) item(span = { GridItemSpan(maxLineSpan) }) { NoFilterMessage() }
                }
            }
        } } }
    }
}

/**
 * Used by the Home list when loading has finished and there are no channels.
 */
@Composable
private fun NoChannelsMessage() {
    Text(
        text = "No channels available",
        color = Color.White.copy(.72f),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(60.dp),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/**
 * Used by the search grid. It shows the same text and style as the Home message.
 */
@Composable
private fun NoChannelsGridMessage() {
    Text(
        text = "No channels available",
        color = Color.White.copy(.72f),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(60.dp),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/**
 * Used by the channel grid tabs when the list is empty after loading.
 */
@Composable
private fun NoFilterMessage() {
    Text(
        text = "No channels match this filter",
        color = Color.White.copy(.72f),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(60.dp),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}
