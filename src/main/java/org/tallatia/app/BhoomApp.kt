/*
 * The app root behind the sign-in gate (MainActivityOnCreateContent): it holds the catalog and
 * playback state shared by the phone and the TV layouts. It refreshes the account every minute
 * while signed in (BhoomAppRefreshLoop), claims the startup warm-up or else loads the catalog for
 * the current owner, turns a failed load into a CatalogProblem that a retry reloads, keeps the
 * saved channels and the recents in the app's preferences, asks before Back leaves the app, and
 * shows the account and subscription dialog while accountOpen is set.
 * Opening a channel goes through bhoomAppOpen (premium check, locked-channel dialog, recents); the
 * opened channel shows as the watch screen, the mini player over the catalog or the
 * picture-in-picture window (playbackPresentation), and a player another session owns is dropped
 * (canRetainPlayback).
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
    val open: (Channel) -> Unit = { channel ->
        bhoomAppOpen(
            subscription, scope, openingRequest, playJob, playAttempt, openingChannelName, checkingPremium, showAccessProgress,
            lockedChannel, tab, firstPremiumAttempt, activity, prefs, recent, selected, playbackOwner, playbackEpoch, minimized,
            pendingChannel, accountOpen, channel,
        )
    }
    // A premium channel opened before its streams were in the catalog opens once the premium
    // catalog brings them.
    LaunchedEffect(channels.value, pendingChannel.value) {
        val pending = pendingChannel.value ?: return@LaunchedEffect
        val fresh = channels.value.firstOrNull { it.id == pending.id && it.streamSources().any { source -> source.url.isNotBlank() } }
        if (fresh != null && premiumVisible) {
            pendingChannel.value = null
            open(fresh)
        }
    }
    // A player that belongs to another session (signed out or switched, premium ended) is dropped.
    LaunchedEffect(token, premiumVisible, premiumPending, selected.value) {
        val playingChannel = selected.value ?: return@LaunchedEffect
        if (!premiumPending && !canRetainPlayback(playbackOwner.value, token, playingChannel.premium, premiumVisible)) selected.value = null
    }
    val presentation = playbackPresentation(selected.value != null, tv, minimized.value, activity.inPip)
    val catalogVisible = presentation == PlaybackPresentation.CATALOG || presentation == PlaybackPresentation.MINI
    val miniVisible = presentation == PlaybackPresentation.MINI
    val reportTarget = remember { mutableStateOf<StreamReportTarget?>(null) }

    Box(Modifier.fillMaxSize()) {
        if (!catalogVisible) {
            // The watch screen covers the whole window.
        } else if (tv) {
            // The TV catalog over the same state; its saved state outlives the watch screen that
            // covers it, so focus can return to the tile a channel was opened from.
            phoneState.SaveableStateProvider("tv") {
                TvCatalog(
                    activity, prefs, subscription, scope, channels.value, homeSlides.value, premiumVisible, premiumCheckFailed,
                    premiumCount.value, tab, favourites, recent, toggle, loading, failure.value, refresh, confirmExit,
                    firstPremiumAttempt, openingRequest, playJob, playAttempt, openingChannelName, checkingPremium,
                    showAccessProgress, lockedChannel, selected, playbackOwner, playbackEpoch, minimized, pendingChannel, accountOpen,
                )
            }
        } else {
            BhoomAppPhoneHost(
                phoneState, phoneEpoch, channels.value, premiumVisible, premiumPending, premiumCheckFailed, tab, subscription,
                firstPremiumAttempt, scope, activity, prefs, toggle, confirmExit, catalogVisible, miniVisible, homeSlides.value,
                visitToken, membershipRetry, favourites, recent, loading, failure, refresh, openingRequest, playJob, playAttempt,
                openingChannelName, checkingPremium, showAccessProgress, lockedChannel, selected, playbackOwner, playbackEpoch,
                minimized, pendingChannel, accountOpen, footerHeightPx, premiumCount, watchCatalogRevision, catalogOwner,
            )()
        }
        selected.value?.let { playing ->
            val footer = with(LocalDensity.current) { footerHeightPx.intValue.toDp() }
            // One watch screen per channel; the mini player sits above the catalog's bottom bar.
            key(playing.id) {
                WatchScreen(
                    activity, subscription, playing, channels.value, tv, miniVisible, playing.id.toString() in favourites.value, toggle, open,
                    back = { if (tv) selected.value = null else minimized.value = true },
                    onExpand = { minimized.value = false },
                    reportTarget = reportTarget,
                    modifier = if (miniVisible) {
                        Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = footer + 8.dp).size(208.dp, 117.dp)
                    } else {
                        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                    },
                )
            }
            if (miniVisible) PlayerAction("×", "Close player", Modifier.align(Alignment.BottomEnd).padding(bottom = footer + 117.dp)) {
                selected.value = null
                minimized.value = false
            }
        }
        if (showAccessProgress.value) {
            Text(
                "Checking access to ${openingChannelName.value}…",
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp)).padding(16.dp),
                color = Color.White,
            )
        }
    }
    lockedChannel.value?.let { locked ->
        val signedIn = token.isNotBlank()
        AlertDialog(
            onDismissRequest = { lockedChannel.value = null },
            title = { Text("Premium channel") },
            text = { Text("${locked.name} is part of Premium. ${if (signedIn) "Your membership is not active." else "Sign in with a premium account to watch it."}") },
            confirmButton = {
                // After signing in or subscribing, the channel opens with the premium catalog.
                TextButton(onClick = { lockedChannel.value = null; pendingChannel.value = locked; accountOpen.value = true }, content = lockedChannelDialogLabel(signedIn))
            },
            dismissButton = { TextButton(onClick = { lockedChannel.value = null }) { Text("Not now") } },
        )
    }
    // The stream report dialog shows for reportTarget; closing it clears the target.
    reportTarget.value?.let { target -> StreamReportDialog(target) { reportTarget.value = null } }
    if (confirmExit.value) ExitConfirmation(onStay = { confirmExit.value = false }, onExit = { activity.finish() })
    // The account and subscription dialog. A pending channel opens by itself once the account has
    // premium (above), so "Watch channel" only closes the dialog.
    if (accountOpen.value) SubscriptionDialog(
        subscription, tv, forPlayback = pendingChannel.value != null,
        onReady = { accountOpen.value = false },
        onDismiss = { accountOpen.value = false },
        onDeleted = { accountOpen.value = false },
    )
}

/**
 * Opens a channel. A repeated tap while the same channel is still being opened is ignored
 * (isDuplicateChannelOpen). A free channel opens at once. A premium channel first refreshes the
 * account, and the answer counts only while no other open or sign-in change came meanwhile
 * (isCurrentPlaybackSession); without active premium the locked-channel dialog shows (a guest is
 * led to sign in), and a channel whose streams the catalog does not hold yet waits as
 * pendingChannel for the premium catalog. An opened channel goes first in the recents (kept in
 * the preferences) and opens the full watch screen.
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
    val request = ChannelOpenRequest(channel.id, subscription.token)
    if (isDuplicateChannelOpen(openingRequestDelegate.value, request, playJobDelegate.value?.isActive == true)) return
    playJobDelegate.value?.cancel()
    playbackEpochDelegate.intValue += 1
    val epoch = playbackEpochDelegate.intValue
    openingRequestDelegate.value = request
    openingChannelNameDelegate.value = channel.name
    val watch = {
        openingRequestDelegate.value = null
        val id = channel.id.toString()
        recentDelegate.value = (listOf(id) + recentDelegate.value.filter { it != id }).take(RECENT_LIMIT)
        saveChannelIds(prefs, RECENT_KEY, recentDelegate.value)
        playbackOwnerDelegate.value = request.accountToken
        pendingChannelDelegate.value = null
        minimizedDelegate.value = false
        selectedDelegate.value = channel
    }
    if (!channel.premium) return watch()
    if (request.accountToken.isBlank()) {
        openingRequestDelegate.value = null
        lockedChannelDelegate.value = channel
        return
    }
    playbackOwnerDelegate.value = request.accountToken
    playJobDelegate.value = scope.launch {
        // The progress note shows only when the check takes a while.
        val progress = launch { delay(400); showAccessProgressDelegate.value = true }
        val account = try {
            subscription.refreshAccount()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } finally {
            progress.cancel()
            showAccessProgressDelegate.value = false
        }
        val current = openingRequestDelegate.value?.channelId
        if (!isCurrentPlaybackSession(channel.id, epoch, request.accountToken, current, playbackEpochDelegate.intValue, playbackOwnerDelegate.value, subscription.token)) return@launch
        openingRequestDelegate.value = null
        when {
            account == null -> Toast.makeText(context, "Couldn't check your membership. Try again.", Toast.LENGTH_SHORT).show()
            !hasActivePremium(account) -> lockedChannelDelegate.value = channel
            channel.streamSources().any { it.url.isNotBlank() } -> watch()
            else -> pendingChannelDelegate.value = channel
        }
    }
}

private fun readChannelIds(prefs: SharedPreferences, key: String): List<String> =
    prefs.getString(key, null).orEmpty().split(',').filter { it.isNotBlank() }

private fun saveChannelIds(prefs: SharedPreferences, key: String, ids: Collection<String>) {
    prefs.edit().putString(key, ids.joinToString(",")).apply()
}
