/*
 * The phone catalog. It first tries the React Native catalog (ReactCatalog) and falls back to the
 * native one when React can't load (MainActivity.recoverNativeCatalog), or when a React start was
 * interrupted on the last launch. The native catalog holds the navigation state (route, search,
 * language and category filters, Category mode and grid positions), frames PremiumPhoneContent
 * with a header (title or search box, the Live header tabs, the premium count line) and the bottom
 * bar, and shows a catalog problem with its retry in place of an empty catalog.
 */
package org.tallatia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chooses between the React catalog and the native Compose catalog, then builds the native one.
 * When REACT_CATALOG_ENABLED is true and the activity has not set nativeCatalogRecovery, it
 * renders ReactCatalog from a JSON snapshot of the catalog and returns, routing React's filter
 * changes, saved removals and load failure back to native callbacks. Otherwise it derives the
 * route's base list, applies the language, category and search filters, and stacks the header,
 * optional chips, premium count row, content area and bottom bar. premiumPhoneGo is the one
 * navigation step used by the header, nav bar, Back handler and React's filter callback.
 */
@Composable
internal fun PremiumPhone(
    channels: List<Channel>,
    premiumReady: Boolean,
    premiumPending: Boolean,
    premiumCheckFailed: Boolean,
    onMembershipRetry: () -> Unit,
    selectedTab: String,
    onTabChange: (String) -> Unit,
    favouriteIds: Set<String>,
    recentChannelIds: List<String>,
    loadingChannels: Boolean,
    catalogProblem: CatalogProblem?,
    onRefreshCatalog: () -> Unit,
    onOpenChannel: (Channel) -> Unit,
    onToggleFavourite: (Channel) -> Unit,
    onConfirmExit: () -> Unit,
    catalogVisible: Boolean,
    miniPlayerMode: Boolean,
    onFooterHeightChange: (Int) -> Unit,
    premiumCount: Int?,
    homeSlides: List<Channel>,
    watchHistoryRevision: Int,
    showWatchHome: Boolean,
) {
    // The cast throws if the composition is hosted by any other context, so this screen has to be
    // composed inside MainActivity.
    val activity = LocalContext.current as MainActivity
    // These rememberSaveable holders survive configuration changes and are passed down by
    // reference, so premiumPhoneGo and PremiumPhoneContent write the same state this screen reads.
    val reactReturnSnapshot = rememberSaveable { mutableStateOf<String?>(null) }
    // The route that opened Channels, which Back returns to; when it is null, Back from Channels
    // goes to Home.
    val channelsOrigin = rememberSaveable { mutableStateOf<String?>(null) }
    // True selects the language mode of the Category screen, false the genre mode; premiumPhoneGo
    // sets it from whichever filter it receives.
    val categoryLanguageMode = rememberSaveable { mutableStateOf(true) }
    val searchExpanded = rememberSaveable { mutableStateOf(false) }
    val query = rememberSaveable { mutableStateOf("") }
    val language = rememberSaveable { mutableStateOf<String?>(null) }
    val category = rememberSaveable { mutableStateOf<String?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Binds all the shared state once, so callers give only the target route and optional filters;
    // each call records the selectedTab current at that call as the origin.
    val go = { target: String, lang: String?, cat: String? ->
        premiumPhoneGo(selectedTab, onTabChange, reactReturnSnapshot, channelsOrigin, categoryLanguageMode, keyboard, searchExpanded, query, language, category, target, lang, cat)
    }
    // The React branch returns early, so the grid states, history and filters below are not
    // created while React is shown; when this falls through to native, they start fresh while the
    // saveable route and filter values above are kept.
    if (REACT_CATALOG_ENABLED && !activity.nativeCatalogRecovery) {
        ReactCatalog(
            json = remember(channels, favouriteIds, recentChannelIds, premiumCount) { reactCatalogJson(channels, favouriteIds, recentChannelIds, premiumCount) },
            light = LightMode.current,
            refreshing = loadingChannels,
            modifier = Modifier.fillMaxSize(),
            onOpen = { id -> channels.firstOrNull { it.id == id }?.let(onOpenChannel) },
            onRefresh = onRefreshCatalog,
            screen = selectedTab,
            initialLanguage = language.value ?: "All",
            initialCategory = category.value ?: "All",
            onFilters = { screen, lang, cat -> go(screen, lang.takeIf { it != "All" }, cat.takeIf { it != "All" }) },
            onRemoveSaved = { id -> channels.firstOrNull { it.id == id }?.let(onToggleFavourite) },
            returnSnapshot = reactReturnSnapshot.value.orEmpty(),
            onSnapshot = { reactReturnSnapshot.value = it },
            catalogVisible = catalogVisible,
            appearanceMode = CurrentAppearance.current.name,
            onLoadFailed = activity::recoverNativeCatalog,
        )
        return
    }
    // Landscape switches the grids below from 2 to 4 fixed columns.
    val landscape = LocalConfiguration.current.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    val languageGridState = rememberLazyGridState()
    val genreGridState = rememberLazyGridState()
    // RecentFirstComparator receives the State, not the list, and rememberUpdatedState keeps that
    // State pointing at the latest recent ids.
    val recent = rememberUpdatedState(recentChannelIds)
    // Rebuilt when channels, recentChannelIds or watchHistoryRevision changes; bumping the
    // revision forces a re-sort even when both lists compare equal to the previous ones.
    val history = remember(channels, recentChannelIds, watchHistoryRevision) {
        // Ids are compared as strings because the recent ids are strings; channels with no recent
        // entry are left out of the history.
        channels.filter { it.id.toString() in recentChannelIds }.sortedWith(RecentFirstComparator(recent))
    }
    val searching = searchExpanded.value
    // The tab's own list before the filters; search looks through the whole catalog.
    val base = when {
        searching -> channels
        selectedTab == "Free" -> channels.filterNot { it.premium }
        selectedTab == "Premium" -> channels.filter { it.premium }
        selectedTab == "Saved" -> channels.filter { it.id.toString() in favouriteIds }
        // Latest keeps every channel and only reorders it with ChannelIdDescending.
        selectedTab == "Latest" -> channels.sortedWith(ChannelIdDescending())
        else -> channels
    }
    // A query of only spaces trims to empty and matches every channel.
    val q = query.value.trim()
    // A channel passes when each set filter equals its field exactly and, for a non-empty query,
    // its name, language or category contains the query ignoring case; e.g. category "Sports" with
    // query "news" keeps only Sports channels whose name or language contains "news". The result
    // is then ordered with "Search" as the tab key while searching.
    val filtered = base.filter { c ->
        (language.value == null || c.language == language.value) && (category.value == null || c.category == category.value) &&
            (q.isEmpty() || listOf(c.name, c.language, c.category).any { it.contains(q, ignoreCase = true) })
    }.orderLanguageGenreChannels(if (searching) "Search" else selectedTab, language.value ?: "All", category.value ?: "All", premiumReady, { it.premium }, { it.id })
    // Chip options come from the base list, not the filtered one, so choosing one language never
    // removes the other language chips.
    val filterLanguages = base.languages()
    val filterCategories = base.categories()
    // Back closes the search, then returns from a child route, then asks before leaving the app.
    BackHandler {
        // Order matters: an open search is closed first without navigating; then a non-Home route
        // goes back, to channelsOrigin only when the route is Channels and an origin was recorded,
        // otherwise Home; only on Home does Back ask before exiting.
        when {
            searching -> { searchExpanded.value = false; query.value = ""; keyboard?.hide() }
            selectedTab != "Home" -> go(channelsOrigin.value.takeIf { selectedTab == "Channels" } ?: "Home", null, null)
            else -> onConfirmExit()
        }
    }
    // Provided here so cards further down read the pending and unlocked flags without parameters;
    // PremiumChannelCard reads the pending one to hide its lock.
    CompositionLocalProvider(LocalCatalogPremiumPending provides premiumPending, LocalCatalogPremiumUnlocked provides premiumReady) {
        Column(Modifier.fillMaxSize()) {
            PhoneHeader(selectedTab, searchExpanded, query, keyboard, premiumReady) { go(it, null, null) }
            // Chips appear only during search; on other routes the filters come from navigation.
            if (searching) FilterChipsSection(filterLanguages, language, filterCategories, category)
            if (!searching && selectedTab == "Premium") {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // For example "3 Premium channels available", or "Premium channel lineup" when the
                    // catalog gave no count.
                    Text(listOfNotNull(premiumCount, premiumCountLabel(premiumCount)).joinToString(" "), Modifier.weight(1f), color = PremiumGold, fontWeight = FontWeight.SemiBold)
                    // The retry button shows only after a failed membership check.
                    if (premiumCheckFailed) TextButton(onMembershipRetry) { Text("Check membership") }
                }
            }
            // The thin bar marks a refresh over a list already shown; a first load with no
            // channels gets the centred spinner below.
            if (loadingChannels && channels.isNotEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
            Box(Modifier.weight(1f)) {
                // Case order: a problem with no channels replaces the content; an empty list still
                // loading shows a spinner; otherwise the content shows, with the problem panel
                // above it when a refresh failed but channels remain.
                when {
                    catalogProblem != null && channels.isEmpty() -> CatalogProblemPanel(catalogProblem, onRefreshCatalog)
                    loadingChannels && channels.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    else -> Column {
                        if (catalogProblem != null) CatalogProblemPanel(catalogProblem, onRefreshCatalog)
                        // Receives the same saveable holders, so any changes it makes are read
                        // back here; languages come from the whole catalog, while the filter lists
                        // come from the route's base list.
                        PremiumPhoneContent(
                            tab = selectedTab, filtered = filtered, landscape = landscape,
                            gridColumns = GridCells.Fixed(if (landscape) 4 else 2), keyboard = keyboard, open = onOpenChannel,
                            channels = channels, homeSlides = homeSlides, premiumVisible = premiumReady,
                            reactReturnSnapshotState = reactReturnSnapshot, channelsOriginState = channelsOrigin,
                            categoryLanguageModeState = categoryLanguageMode, searchExpandedState = searchExpanded,
                            queryState = query, languageState = language, categoryState = category, changeTab = onTabChange,
                            languages = channels.languages(), loading = loadingChannels,
                            languageGridState = languageGridState, genreGridState = genreGridState, history = history,
                            filterLanguages = filterLanguages, filterCategories = filterCategories,
                            toggle = onToggleFavourite, favourites = favouriteIds, requestExit = onConfirmExit,
                        )
                    }
                }
            }
            // Reports the bar's measured height in pixels whenever its size changes.
            NavigationBar(Modifier.onSizeChanged { onFooterHeightChange(it.height) }) {
                // No item is marked selected while searching, because search spans every route;
                // otherwise phoneNavSelected decides which item owns the current route.
                PHONE_NAV_ITEMS.forEach { item ->
                    NavigationBarItem(
                        selected = !searching && phoneNavSelected(selectedTab, item),
                        onClick = { go(item, null, null) },
                        icon = { Icon(phoneNavIcon(item), contentDescription = null) },
                        label = { Text(item) },
                    )
                }
            }
        }
    }
}

/**
 * The phone catalog's one navigation step: it leaves search, sets the filters to the given
 * language and category (none when null), notes where Channels was opened from so Back returns
 * there, and switches the route. A language or genre filter also selects that Category mode, so
 * coming back to Category shows the same kind of tiles.
 */
internal fun premiumPhoneGo(
    tab: String,
    changeTab: (String) -> Unit,
    reactReturnSnapshot: MutableState<String?>,
    channelsOrigin: MutableState<String?>,
    categoryLanguageMode: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    searchExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    languageState: MutableState<String?>,
    categoryState: MutableState<String?>,
    target: String,
    language: String? = null,
    category: String? = null,
) {
    // Hiding the keyboard and clearing search come first, so every navigation ends any open
    // search.
    keyboard?.hide()
    searchExpanded.value = false
    query.value = ""
    // Both filters are overwritten, so a call with null language and category clears any filter
    // left from before.
    languageState.value = language
    categoryState.value = category
    // When both filters are given, the category line runs last and leaves genre mode (false).
    if (language != null) categoryLanguageMode.value = true
    if (category != null) categoryLanguageMode.value = false
    // Records the current route before switching, so Back from Channels returns to it; other
    // targets keep the origin already stored.
    if (target == "Channels") channelsOrigin.value = tab
    // A native step leaves the React catalog's saved position behind.
    reactReturnSnapshot.value = null
    changeTab(target)
}

/**
 * The "See all" action of a Home row: premiumPhoneGo to target, remembered until one of the
 * navigation inputs it captures changes, so the row otherwise receives the same lambda.
 */
@Composable
internal fun rememberSeeAll(
    target: String,
    tab: String,
    changeTab: (String) -> Unit,
    reactReturnSnapshot: MutableState<String?>,
    channelsOrigin: MutableState<String?>,
    categoryLanguageMode: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    searchExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    language: MutableState<String?>,
    category: MutableState<String?>,
): () -> Unit = remember(target, tab, changeTab, reactReturnSnapshot, channelsOrigin, categoryLanguageMode, keyboard, searchExpanded, query, language, category) {
    { premiumPhoneGo(tab, changeTab, reactReturnSnapshot, channelsOrigin, categoryLanguageMode, keyboard, searchExpanded, query, language, category, target) }
}

/**
 * Distinct non-blank values in case-sensitive natural order, e.g. ["b", "", "a", "b"] gives ["a",
 * "b"]; categories() does the same for the category field.
 */
internal fun List<Channel>.languages() = map { it.language }.filter { it.isNotBlank() }.distinct().sorted()
internal fun List<Channel>.categories() = map { it.category }.filter { it.isNotBlank() }.distinct().sorted()

/**
 * Any item other than the four named ones gets the person icon.
 */
private fun phoneNavIcon(item: String) = when (item) {
    "Home" -> Icons.Rounded.Home
    "Live" -> Icons.Rounded.LiveTv
    "Category" -> Icons.Rounded.GridView
    "Saved" -> Icons.Rounded.Favorite
    else -> Icons.Rounded.Person
}

/** The live routes' header tabs: route, icon and label. */
private val liveHeaderTabs = listOf(
    Triple("Live", R.drawable.ic_tab_live, "All"),
    Triple("Free", R.drawable.ic_tab_free, "Free"),
    Triple("Premium", R.drawable.ic_tab_premium, "Premium"),
)

@Composable
private fun PhoneHeader(
    tab: String,
    searchExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    premiumReady: Boolean,
    go: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // In search mode the query field replaces the title, and typing writes straight into the
        // shared query state that filters the list in PremiumPhone.
        if (searchExpanded.value) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text("Search channels") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Closing also clears the query and hides the keyboard, as Back does, so a reopened
            // search starts empty.
            IconButton({ searchExpanded.value = false; query.value = ""; keyboard?.hide() }) { Icon(Icons.Rounded.Close, "Close search") }
        } else {
            // Home shows a fixed title; every other route shows its own route name.
            Text(if (tab == "Home") "BHOOM TV" else tab, Modifier.weight(1f), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
            IconButton({ searchExpanded.value = true }) { Icon(Icons.Rounded.Search, "Search") }
        }
    }
    // The Live header tabs appear on the routes phoneNavSelected counts as Live and are hidden
    // during search.
    if (!searchExpanded.value && phoneNavSelected(tab, "Live")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            liveHeaderTabs.forEach { (route, icon, label) ->
                val selected = tab == route
                BoxWithConstraints(
                    Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (selected) tile else panel).clickable { go(route) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The returned content is invoked with this BoxWithConstraints scope, so it
                    // receives this tab's constraints.
                    CatalogHeaderTabContent(icon, label, premiumReady, if (selected) Orange else muted)(this)
                }
            }
        }
    }
}

/**
 * Serves both as the full area when the catalog is empty and as a banner above channels still
 * shown; Retry calls the same refresh in both cases.
 */
@Composable
internal fun CatalogProblemPanel(problem: CatalogProblem, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(problem.title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(problem.description, color = muted, fontSize = 14.sp)
        Button(onRetry) { Text("Retry") }
    }
}

/** The catalog handed to the React screens: the channel rows, the saved and recent ids. */
private fun reactCatalogJson(channels: List<Channel>, favourites: Set<String>, recent: List<String>, premiumCount: Int?): String =
    JSONObject()
        .put("channels", JSONArray(channels.map { c ->
            JSONObject().put("id", c.id).put("name", c.name).put("logo", c.logo).put("language", c.language)
                .put("category", c.category).put("featured", c.featured).put("premium", c.premium)
        }))
        .put("favourites", JSONArray(favourites.toList()))
        .put("recent", JSONArray(recent))
        .put("premiumCount", premiumCount ?: JSONObject.NULL)
        .toString()
