/*
 * The TV branch of the app root: a tab rail (Home, Live, Premium, Saved, Recent, Latest and the
 * settings panel) beside one D-pad driven grid over the catalog the root loaded. The grid joins, in
 * order: the Home hero slider, the search entry, the language and category filters, the featured
 * row (Home), the channel grid of the tab, and the category and language browse tiles (Home). A
 * browse tile enters Live filtered to its name and Back returns to it; a channel opens through the
 * root's open flow, and focus comes back to the tile it was opened from (tvReturnKey). The Premium
 * tab shows the locked screen while premium is not active.
 */
package org.tallatia.app

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Builds the TV catalog screen from state the root owns: most inputs are MutableState that this
 * composable and the tile builders it calls read and write directly, while focus-return keys,
 * browse flags and filter values are kept locally with rememberSaveable so they survive
 * recreation. Channels flow from the tab's list through the language, category and query filters
 * into orderLanguageGenreChannels, and the same filtered list feeds both the grid and the key list
 * used to restore focus. Focus is driven by effects keyed on playback, catalog presence, tab
 * changes, restore flags and browse entry requests. TV_TABS sets the rail order, and its names are
 * the strings matched against tab.value below.
 */
private val TV_TABS = listOf("Home", "Live", "Premium", "Saved", "Recent", "Latest")

/**
 * Every MutableState parameter is shared with the root and passed on unchanged to the hero and
 * tile builders, which set the open, playback and premium flags; this function only routes them.
 */
@Composable
internal fun TvCatalog(
    activity: MainActivity,
    prefs: SharedPreferences,
    subscription: SubscriptionClient,
    scope: CoroutineScope,
    channels: List<Channel>,
    homeSlides: List<Channel>,
    premiumVisible: Boolean,
    premiumCheckFailed: Boolean,
    premiumCount: Int?,
    tab: MutableState<String>,
    favourites: MutableState<Set<String>>,
    recent: MutableState<List<String>>,
    toggle: (Channel) -> Unit,
    loading: MutableState<Boolean>,
    failure: CatalogProblem?,
    refresh: MutableIntState,
    confirmExit: MutableState<Boolean>,
    firstPremiumAttempt: MutableState<Int>,
    openingRequest: MutableState<ChannelOpenRequest?>,
    playJob: MutableState<Job?>,
    playAttempt: MutableIntState,
    openingChannelName: MutableState<String>,
    checkingPremium: MutableState<Boolean>,
    showAccessProgress: MutableState<Boolean>,
    lockedChannel: MutableState<Channel?>,
    selected: MutableState<Channel?>,
    playbackOwner: MutableState<String?>,
    playbackEpoch: MutableIntState,
    minimized: MutableState<Boolean>,
    pendingChannel: MutableState<Channel?>,
    accountOpen: MutableState<Boolean>,
) {
    // One grid state serves every tab, so a tab change reuses the scroll position unless the tab
    // effect below resets it.
    val tvHomeGridState = rememberLazyGridState()
    // The right arrow scrolls a row in the tier's row time (tvUiPerformance).
    val gridRight = remember(tvHomeGridState, scope) {
        // The row time is read once, when the keys change, so a later change in the performance
        // tier is not picked up while the grid state and scope stay the same.
        TvGridRightNavigation(tvHomeGridState, scope, activity.tvUiPerformance().rowMillis)
    }
    // The handle from TvGridRightDisposable is disposed when gridRight is replaced or the catalog
    // leaves composition.
    DisposableEffect(gridRight) { TvGridRightDisposable(gridRight) }
    // Given to the channel tiles; it is the landing point of a browse entry.
    val tvFirstChannelFocus = remember { FocusRequester() }
    // Attached inside the hero, so it can be focused only on Home and only while there are slides.
    val activeTabFocus = remember { FocusRequester() }
    val searchEntryFocus = remember { FocusRequester() }
    // Grid key of the tile a channel was opened from, set by the tile builders, for example
    // "channel-42".
    val tvReturnKey = rememberSaveable { mutableStateOf<String?>(null) }
    val tvRestoreFocus = rememberSaveable { mutableStateOf(false) }
    // The tab a browse tile was pressed on; while it is non-null, Back returns there instead of
    // going Home.
    val tvBrowseOrigin = rememberSaveable { mutableStateOf<String?>(null) }
    val tvBrowseReturnKey = rememberSaveable { mutableStateOf<String?>(null) }
    val tvBrowseRestore = rememberSaveable { mutableStateOf(false) }
    val tvContentEntryPending = rememberSaveable { mutableStateOf(false) }
    val tvWaitingForCatalog = rememberSaveable { mutableStateOf(false) }
    // A counter bumped by browse tiles so the entry effect runs again even when loading has not
    // changed.
    val tvEntryRequest = rememberSaveable { mutableIntStateOf(0) }
    // "All" is the value both filter checks treat as no filter.
    val language = rememberSaveable { mutableStateOf("All") }
    val category = rememberSaveable { mutableStateOf("All") }
    val query = rememberSaveable { mutableStateOf("") }
    val tvSettingsOpen = rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the settings flag, so the update dialog does not reopen after
    // recreation.
    val updateOpen = remember { mutableStateOf(false) }

    // home gates the hero, the featured row, the browse sections and the Back order.
    val home = tab.value == "Home"
    // The tab's own list before the filters.
    val base = when (tab.value) {
        "Premium" -> channels.filter { it.premium }
        "Saved" -> channels.filter { it.id.toString() in favourites.value }
        "Recent" -> channels.filter { it.id.toString() in recent.value }.sortedWith(RecentFirstComparator(recent))
        "Latest" -> channels.sortedWith(ChannelIdDescending())
        else -> channels
    }
    // Trimmed so a query of only spaces filters nothing.
    val q = query.value.trim()
    // Example: language "Hindi", category "All" and query "news" keep Hindi channels whose name,
    // language or category contains "news" in any case; the result is then ordered by
    // orderLanguageGenreChannels from the tab, both filters and premiumVisible.
    val filtered = base.filter { c ->
        (language.value == "All" || c.language == language.value) && (category.value == "All" || c.category == category.value) &&
            (q.isEmpty() || listOf(c.name, c.language, c.category).any { it.contains(q, ignoreCase = true) })
    }.orderLanguageGenreChannels(tab.value, language.value, category.value, premiumVisible, { it.premium }, { it.id })
    // Taken from the whole catalog, so the filters and the search never shrink the featured row.
    val featured = if (home) channels.filter { it.featured } else emptyList()
    val tvSlides = if (home) homeSlides else emptyList()
    // Browse lists and tile counts come from the whole catalog, not from the tab or the filters.
    val languages = channels.languages()
    val categories = channels.categories()
    val tvLanguageCounts = channels.groupingBy { it.language }.eachCount()
    val tvCategoryCounts = channels.groupingBy { it.category }.eachCount()
    // Only the Premium tab locks; other tabs still list premium channels while premium is
    // inactive.
    val locked = tab.value == "Premium" && !premiumVisible

    // Back from the watch screen: focus goes back to the tile the channel was opened from.
    val playing = selected.value != null
    // Runs on the first composition too, so a return key saved before recreation also restores
    // focus once nothing is playing.
    LaunchedEffect(playing) { if (!playing && tvReturnKey.value != null) tvRestoreFocus.value = true }
    // The catalog starts with focus on the Home hero.
    LaunchedEffect(channels.isNotEmpty()) {
        // A pending restore wins over the start focus, so returning to a tile is not overridden by
        // the hero.
        if (channels.isEmpty() || tvRestoreFocus.value || tvBrowseRestore.value) return@LaunchedEffect
        // Waits a frame so the hero that holds activeTabFocus is laid out; runCatching absorbs the
        // failure of requestFocus when the requester is not attached, as on Home without slides.
        withFrameNanos { }
        runCatching { activeTabFocus.requestFocus() }
    }
    // A new tab starts at the top, unless the grid is returning to a tile.
    LaunchedEffect(tab.value) { if (!tvBrowseRestore.value && !tvRestoreFocus.value) scrollHomeGrid(tvHomeGridState) }
    // The tile focus returns to is scrolled into the grid, where it takes the focus itself.
    LaunchedEffect(tvRestoreFocus.value, tvBrowseRestore.value) {
        // A browse return takes precedence over a return from playback when both are set.
        val key = (if (tvBrowseRestore.value) tvBrowseReturnKey.value else if (tvRestoreFocus.value) tvReturnKey.value else null)
            ?: return@LaunchedEffect
        // The grid's item keys in order, to find the tile focus returns to.
        val gridKeys = buildList {
            if (tvSlides.isNotEmpty()) add("tv-home-slider")
            addAll(listOf("tv-search", "tv-filters"))
            if (featured.isNotEmpty()) add("tv-featured")
            featured.forEach { add("featured-${it.id}") }
            add("tv-title")
            filtered.forEach { add("channel-${it.id}") }
            if (home) {
                add("tv-categories")
                categories.forEach { add("cat-$it") }
                add("tv-languages")
                languages.forEach { add("lang-$it") }
            }
        }
        // indexOf gives -1 when the key is not in the current lists, for instance a channel no
        // longer in the filtered list.
        tvHomeGridState.safeCatalogScroll(gridKeys.indexOf(key))
    }
    // A browse entry lands on the first channel of its language or category once the catalog is in.
    LaunchedEffect(tvEntryRequest.intValue, loading.value) {
        // Proceeds only when an entry is pending and loading has finished; the tvEntryRequest key
        // lets a second entry run the effect while loading stays false.
        if (!tvContentEntryPending.value || loading.value) return@LaunchedEffect
        // Both flags are cleared before focusing so a later reload does not move focus to the
        // first channel again.
        tvWaitingForCatalog.value = false
        tvContentEntryPending.value = false
        // launchFocus waits two frames, since the tab and filters were just changed and the first
        // channel tile is not yet composed.
        launchFocus(tvFirstChannelFocus)
    }
    // Back closes the settings, returns from a browse entry to its tile, goes Home, then asks
    // before leaving the app.
    BackHandler {
        // Read before any branch clears it.
        val origin = tvBrowseOrigin.value
        when {
            tvSettingsOpen.value -> tvSettingsOpen.value = false
            origin != null -> {
                tvBrowseOrigin.value = null
                // The browse entry set these filters; resetting them shows the origin tab
                // unfiltered.
                language.value = "All"
                category.value = "All"
                // Set before the tab change so the tab effect skips its scroll to the top and the
                // restore effect can find the browse tile.
                tvBrowseRestore.value = true
                tab.value = origin
            }
            !home -> {
                // The focus request goes through the passed scope because the hero holding
                // activeTabFocus is composed only after Home returns.
                tab.value = "Home"
                scope.launchFocus(activeTabFocus)
            }
            else -> confirmExit.value = true
        }
    }

    // Everything under the grid sees premiumVisible through LocalCatalogPremiumUnlocked.
    CompositionLocalProvider(LocalCatalogPremiumUnlocked provides premiumVisible) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
        // A narrow screen gets a narrower rail.
        val railWidth = if (maxWidth < 600.dp) 104.dp else 168.dp
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(railWidth).fillMaxHeight().background(panel).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("BHOOM TV", Modifier.padding(6.dp), color = Orange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                TV_TABS.forEach { name ->
                    TvRailButton(name, tab.value == name) {
                        // A rail choice ends any browse entry, so Back from the new tab goes Home
                        // instead of back to a tile.
                        tvBrowseOrigin.value = null
                        tab.value = name
                    }
                }
                Spacer(Modifier.weight(1f))
                // Settings is never drawn as the current tab.
                TvRailButton("Settings", false) { tvSettingsOpen.value = true }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                // The hero takes half of this height.
                val tvViewport = maxHeight
                when {
                    // Failure and loading take the panel only while the catalog is empty; a loaded
                    // catalog stays visible through a failed or running reload.
                    failure != null && channels.isEmpty() -> CatalogProblemPanel(failure) { refresh.intValue += 1 }
                    loading.value && channels.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // signedIn means a non-blank token; both buttons open the account dialog,
                    // where sign in and code activation happen.
                    locked -> TvPremiumLockedScreen(
                        signedIn = subscription.token.isNotBlank(),
                        accountUnknown = premiumCheckFailed,
                        premiumCount = premiumCount,
                        onActivate = { accountOpen.value = true },
                        onSignIn = { accountOpen.value = true },
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(128.dp),
                        modifier = Modifier.fillMaxSize(),
                        state = tvHomeGridState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Spans the whole row, used for the hero, search, filters and section
                        // titles.
                        val full: (LazyGridItemSpanScope.() -> GridItemSpan) = { GridItemSpan(maxLineSpan) }
                        if (tvSlides.isNotEmpty()) item(key = "tv-home-slider", span = full) {
                            TvWideHeroItemContent(
                                tvSlides, activeTabFocus, tvViewport, scope, tvHomeGridState, premiumVisible, tab, subscription,
                                firstPremiumAttempt, activity, prefs, tvRestoreFocus, tvReturnKey, openingRequest, playJob, playAttempt,
                                openingChannelName, checkingPremium, showAccessProgress, lockedChannel, recent, selected, playbackOwner,
                                playbackEpoch, minimized, pendingChannel, accountOpen,
                            )(this)
                        }
                        item(key = "tv-search", span = full) { SearchEntryItem(searchEntryFocus, query)(this) }
                        item(key = "tv-filters", span = full) { LanguageCategoryFilterRow(languages, categories, language, category)(this) }
                        if (featured.isNotEmpty()) {
                            item(key = "tv-featured", span = full) { TvSectionTitle("Featured", "${featured.size} channels") }
                            // The "featured-" prefix keeps keys unique when a featured channel
                            // also appears in the channel grid, since the grid needs distinct
                            // keys.
                            items(
                                featured.size,
                                key = GridItemKey({ _, c -> "featured-${c.id}" }, featured),
                                span = GridItemSpanFn({ _, _ -> GridItemSpan(1) }, featured),
                                contentType = TvChannelContentType(featured),
                            ) { index ->
                                FeaturedItemContent(
                                    featured, featured, true, subscription, tab, firstPremiumAttempt, scope, activity, prefs, toggle, gridRight,
                                    favourites, tvReturnKey, openingRequest, playJob, playAttempt, openingChannelName, checkingPremium,
                                    showAccessProgress, lockedChannel, recent, selected, playbackOwner, playbackEpoch, minimized,
                                    pendingChannel, accountOpen, tvRestoreFocus,
                                )(this, index)
                            }
                        }
                        item(key = "tv-title", span = full) { TvSectionTitleItem(filtered, tab)(this) }
                        items(
                            filtered.size,
                            key = TvChannelItemKey({ _, c -> "channel-${c.id}" }, filtered),
                            span = TvChannelItemSpan({ _, _, _ -> GridItemSpan(1) }, filtered),
                            contentType = TvChannelContentType(filtered),
                        ) { index ->
                            TvChannelItemContent(
                                filtered, filtered, true, subscription, tab, firstPremiumAttempt, scope, activity, prefs, toggle, gridRight,
                                tvFirstChannelFocus, favourites, tvReturnKey, openingRequest, playJob, playAttempt, openingChannelName,
                                checkingPremium, showAccessProgress, lockedChannel, recent, selected, playbackOwner, playbackEpoch,
                                minimized, pendingChannel, accountOpen, tvRestoreFocus,
                            )(this, index)
                        }
                        // Browse tiles set the filters, tab, origin, return key and entry flags
                        // that Back and the entry effect read.
                        if (home) {
                            item(key = "tv-categories", span = full) { BrowseCategoriesTitle(categories) }
                            items(
                                categories.size,
                                key = ItemsIndexedKey({ _, name -> "cat-$name" }, categories),
                                span = ItemsIndexedSpan({ _, _, _ -> GridItemSpan(1) }, categories),
                                contentType = ItemsIndexedContentType(categories),
                            ) { index ->
                                GridCategoryTile(
                                    categories, tvCategoryCounts, gridRight, categories, tvBrowseReturnKey, tvBrowseOrigin, tab,
                                    tvBrowseRestore, category, language, tvContentEntryPending, tvWaitingForCatalog, tvEntryRequest,
                                )(this, index)
                            }
                            item(key = "tv-languages", span = full) { BrowseLanguagesTitle(languages) }
                            items(
                                languages.size,
                                key = GridItemKey({ _, name -> "lang-$name" }, languages),
                                span = GridItemSpanFn({ _, _ -> GridItemSpan(1) }, languages),
                                contentType = GridBrowseTypeFn(languages),
                            ) { index ->
                                GridLanguageTile(
                                    languages, tvLanguageCounts, gridRight, languages, tvBrowseReturnKey, tvBrowseOrigin, tab,
                                    tvBrowseRestore, language, category, tvContentEntryPending, tvWaitingForCatalog, tvEntryRequest,
                                )(this, index)
                            }
                        }
                    }
                }
                // The thin bar shows while a reload runs over a visible catalog, or while a browse
                // entry waits for the catalog.
                if (loading.value && (tvWaitingForCatalog.value || channels.isNotEmpty())) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
                }
            }
        }
        }
    }
    // Opened by the settings panel's update entry and closed by its own dismissal.
    if (updateOpen.value) UpdateDialog { updateOpen.value = false }
    if (tvSettingsOpen.value) {
        // Dismissing the dialog only clears the flag; the panel holds no other state.
        Dialog(onDismissRequest = { tvSettingsOpen.value = false }) {
            Column(
                Modifier.width(380.dp).background(panel, RoundedCornerShape(16.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Settings", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The appearance is applied and kept under tv_appearance_mode by the root's
                // SetAppearance; "Check for updates" opens the update dialog once the panel closes.
                AppearanceSettingsContent(CurrentAppearance.current, SetAppearance.current, { updateOpen.value = true }, tvSettingsOpen, loading, refresh)()
                SettingsCloseButton(tvSettingsOpen)()
            }
        }
    }
}

/** A tab of the TV rail; the current tab is filled. */
@Composable
private fun TvRailButton(label: String, current: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().tvAccountFocus(true, 10).clip(RoundedCornerShape(10.dp))
            .background(if (current) Orange.copy(alpha = .22f) else panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Text(label, color = if (current) Orange else ink, fontSize = 15.sp, fontWeight = if (current) FontWeight.Bold else FontWeight.Normal)
    }
}

/** Focuses the requester a frame later, once the tab it belongs to is laid out. */
private fun CoroutineScope.launchFocus(requester: FocusRequester) {
    // Two frames: the first lets the tab change recompose, the second lets the new items lay out
    // before focus is asked for.
    launch {
        withFrameNanos { }
        withFrameNanos { }
        // A missing requester is ignored, for example Home without slides.
        runCatching { requester.requestFocus() }
    }
}
