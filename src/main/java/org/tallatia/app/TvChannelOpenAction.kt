/*
 * Packages one channel tile's click as a no-argument function: it records the tile's return key,
 * then opens the channel through bhoomAppOpen with the screen's shared state. Because it implements
 * Function0, an instance can be passed wherever a () -> Unit click handler is expected. The key is
 * built from the channel id, so id 42 gives "channel-42". That keeps it distinct from the hero's
 * "tv-home-slider", and later focus restoration compares against it.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each instance is bound to one channel. The state holders are shared with the rest of the screen,
 * so every tile's action writes the same selected, recent and playback state.
 */
internal class TvChannelOpenAction(
    private val channel: Channel,
    private val tvReturnKey: MutableState<String?>,
    private val subscription: SubscriptionClient,
    private val scope: CoroutineScope,
    private val openingRequest: MutableState<ChannelOpenRequest?>,
    private val playJob: MutableState<Job?>,
    private val playAttempt: MutableIntState,
    private val openingChannelName: MutableState<String?>,
    private val checkingPremium: MutableState<Boolean>,
    private val showAccessProgress: MutableState<Boolean>,
    private val lockedChannel: MutableState<Channel?>,
    private val tab: MutableState<String>,
    private val firstPremiumAttempt: MutableState<Int>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val recent: MutableState<List<String>>,
    private val selected: MutableState<Channel?>,
    private val playbackOwner: MutableState<String?>,
    private val playbackEpoch: MutableIntState,
    private val minimized: MutableState<Boolean>,
    private val pendingChannel: MutableState<Channel?>,
    private val accountOpen: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * There is no premiumVisible check here, unlike the hero slide click, so premium channels are
     * passed to bhoomAppOpen like any other.
     */
    override fun invoke() {
        // Remember the tile so TV focus can return to it after playback
        tvReturnKey.value = "channel-${channel.id}"
        // Called on every click with no guard against repeat presses. Any handling of a request
        // already in progress depends on openingRequest and playJob inside bhoomAppOpen.
        bhoomAppOpen(
            channel = channel,
            subscription = subscription,
            scope = scope,
            openingRequestDelegate = openingRequest,
            playJobDelegate = playJob,
            playAttemptDelegate = playAttempt,
            openingChannelNameDelegate = openingChannelName,
            checkingPremiumDelegate = checkingPremium,
            showAccessProgressDelegate = showAccessProgress,
            lockedChannelDelegate = lockedChannel,
            selectedTabDelegate = tab,
            firstPremiumAttemptDelegate = firstPremiumAttempt,
            context = context,
            prefs = prefs,
            recentDelegate = recent,
            selectedDelegate = selected,
            playbackOwnerDelegate = playbackOwner,
            playbackEpochDelegate = playbackEpoch,
            minimizedDelegate = minimized,
            pendingChannelDelegate = pendingChannel,
            accountOpenDelegate = accountOpen
        )
    }
}
