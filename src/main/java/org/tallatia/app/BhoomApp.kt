/*
 * The app root behind the sign-in gate (MainActivityOnCreateContent): it holds the catalog and
 * playback state shared by the phone and the TV layouts. It refreshes the account every minute
 * while signed in (BhoomAppRefreshLoop), claims the startup warm-up or else loads the catalog for
 * the current owner, turns a failed load into a CatalogProblem that a retry reloads, keeps the
 * saved channels and the recents in the app's preferences, and asks before Back leaves the app.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private const val FAVOURITES_KEY = "favourite_channels"
private const val RECENT_KEY = "recent_channels"
private const val RECENT_LIMIT = 50

@Composable
internal fun BhoomApp(
    activity: MainActivity,
    prefs: SharedPreferences,
    subscription: SubscriptionClient,
    warmup: StartupCatalogWarmup,
    tv: Boolean,
) {
    val scope = rememberCoroutineScope()
    val phoneState = rememberSaveableStateHolder()
    val phoneEpoch = rememberSaveable { mutableIntStateOf(0) }
    val tab = rememberSaveable { mutableStateOf("Home") }
    val channels = remember { mutableStateOf(emptyList<Channel>()) }
    val homeSlides = remember { mutableStateOf(emptyList<Channel>()) }
    val premiumCount = remember { mutableStateOf<Int?>(null) }
    val catalogOwner = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val failure = remember { mutableStateOf<CatalogProblem?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val membershipRetry = remember { mutableIntStateOf(0) }
    val favourites = remember { mutableStateOf(readChannelIds(prefs, FAVOURITES_KEY).toSet()) }
    val recent = remember { mutableStateOf(readChannelIds(prefs, RECENT_KEY)) }
    val confirmExit = remember { mutableStateOf(false) }
    val accountOpen = remember { mutableStateOf(false) }
    val firstPremiumAttempt = remember { mutableStateOf(0) }
    val openingRequest = remember { mutableStateOf<ChannelOpenRequest?>(null) }
    val playJob = remember { mutableStateOf<Job?>(null) }
    val playAttempt = remember { mutableIntStateOf(0) }
    val openingChannelName = remember { mutableStateOf("") }
    val checkingPremium = remember { mutableStateOf(false) }
    val showAccessProgress = remember { mutableStateOf(false) }
    val lockedChannel = remember { mutableStateOf<Channel?>(null) }
    val selected = remember { mutableStateOf<Channel?>(null) }
    val playbackOwner = remember { mutableStateOf<String?>(null) }
    val playbackEpoch = remember { mutableIntStateOf(0) }
    val minimized = remember { mutableStateOf(false) }
    val pendingChannel = remember { mutableStateOf<Channel?>(null) }
    val footerHeightPx = remember { mutableIntStateOf(0) }
    val watchCatalogRevision = remember { mutableIntStateOf(0) }

    val token = subscription.token
    val account = subscription.accountSnapshot
    val premiumVisible = token.isNotBlank() && !subscription.accountRefreshFailed && hasActivePremium(account)
    // A signed-in account is pending until its first refresh answers or fails.
    val premiumPending = token.isNotBlank() && account == null && !subscription.accountRefreshFailed
    val premiumCheckFailed = token.isNotBlank() && subscription.accountRefreshFailed
    // As in StartupCatalogWarmup, the session owns the catalog only for verified premium; the free
    // catalog's owner is the visitor's empty token.
    val visitToken = ""
    val owner = if (premiumVisible) token else visitToken

    LaunchedEffect(token) { if (token.isNotBlank()) BhoomAppRefreshLoop(subscription).run(this) }
    LaunchedEffect(membershipRetry.intValue) {
        if (membershipRetry.intValue > 0) runCatching { subscription.refreshAccount() }
    }
    // Waits out a pending membership check, so a premium account loads its catalog once.
    LaunchedEffect(owner, premiumPending, refresh.intValue) {
        if (premiumPending) return@LaunchedEffect
        loading.value = true
        try {
            val payload = warmup.take(token, owner) ?: loadChannels(owner)
            channels.value = payload.channels
            homeSlides.value = payload.homeSlides ?: payload.channels.filter { it.homeSlider }.sortedBy { it.sliderOrder }
            premiumCount.value = payload.premiumCount
            catalogOwner.value = owner
            failure.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure.value = classifyCatalogFailure(e, networkUnavailable(activity))
        } finally {
            loading.value = false
        }
    }
    val toggle: (Channel) -> Unit = remember {
        { channel ->
            val id = channel.id.toString()
            favourites.value = if (id in favourites.value) favourites.value - id else favourites.value + id
            saveChannelIds(prefs, FAVOURITES_KEY, favourites.value)
        }
    }
    // No watch screen or mini player covers the catalog yet.
    val catalogVisible = true
    val miniVisible = false

    if (tv) {
        // TV branch: the TV catalog (its own issue) goes here, over the same state.
    } else {
        BhoomAppPhoneHost(
            phoneState, phoneEpoch, channels.value, premiumVisible, premiumPending, premiumCheckFailed, tab, subscription,
            firstPremiumAttempt, scope, activity, prefs, toggle, confirmExit, catalogVisible, miniVisible, homeSlides.value,
            visitToken, membershipRetry, favourites, recent, loading, failure, refresh, openingRequest, playJob, playAttempt,
            openingChannelName, checkingPremium, showAccessProgress, lockedChannel, selected, playbackOwner, playbackEpoch,
            minimized, pendingChannel, accountOpen, footerHeightPx, premiumCount, watchCatalogRevision, catalogOwner,
        )()
    }
    if (confirmExit.value) ExitConfirmation(onStay = { confirmExit.value = false }, onExit = { activity.finish() })
}

/**
 * Opens a tapped channel. For now it only records the channel first in the recents (kept in the
 * preferences) and selects it.
 */
@Suppress("UNUSED_PARAMETER")
internal fun bhoomAppOpen(
    subscription: SubscriptionClient,
    scope: CoroutineScope,
    openingRequestDelegate: MutableState<ChannelOpenRequest?>,
    playJobDelegate: MutableState<Job?>,
    playAttemptDelegate: MutableIntState,
    openingChannelNameDelegate: MutableState<String>,
    checkingPremiumDelegate: MutableState<Boolean>,
    showAccessProgressDelegate: MutableState<Boolean>,
    lockedChannelDelegate: MutableState<Channel?>,
    selectedTabDelegate: MutableState<String>,
    firstPremiumAttemptDelegate: MutableState<Int>,
    context: Context,
    prefs: SharedPreferences,
    recentDelegate: MutableState<List<String>>,
    selectedDelegate: MutableState<Channel?>,
    playbackOwnerDelegate: MutableState<String?>,
    playbackEpochDelegate: MutableIntState,
    minimizedDelegate: MutableState<Boolean>,
    pendingChannelDelegate: MutableState<Channel?>,
    accountOpenDelegate: MutableState<Boolean>,
    channel: Channel,
) {
    val id = channel.id.toString()
    recentDelegate.value = (listOf(id) + recentDelegate.value.filter { it != id }).take(RECENT_LIMIT)
    saveChannelIds(prefs, RECENT_KEY, recentDelegate.value)
    selectedDelegate.value = channel
}

private fun readChannelIds(prefs: SharedPreferences, key: String): List<String> =
    prefs.getString(key, null).orEmpty().split(',').filter { it.isNotBlank() }

private fun saveChannelIds(prefs: SharedPreferences, key: String, ids: Collection<String>) {
    prefs.edit().putString(key, ids.joinToString(",")).apply()
}
