/*
 * Packs one channel and the shared player, access and navigation state into a no-argument action.
 * On invoke it first records a return key built from the channel id, then hands all the captured
 * state to bhoomAppOpen, with the channel as the last argument. Holding these references lets a tile's
 * click handler start the whole open flow without passing anything.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every field is a reference that is passed straight through, so writes made by bhoomAppOpen land in state
 * owned by the caller.
 */
private class OpenChannelAction(
    private val c: Channel,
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
    private val firstPremiumAttempt: MutableState<Int?>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val recent: MutableState<List<String>>,
    private val selected: MutableState<Channel?>,
    private val playbackOwner: MutableState<String>,
    private val playbackEpoch: MutableIntState,
    private val minimized: MutableState<Boolean>,
    private val pendingChannel: MutableState<Channel?>,
    private val accountOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Remember the featured tile so focus can return to it later
        tvReturnKey.value = "featured-${c.id}"
        // The return key is already written when bhoomAppOpen runs, so a channel with id 42 leaves
        // featured-42 behind.
        bhoomAppOpen(
            subscription,
            scope,
            openingRequest,
            playJob,
            playAttempt,
            openingChannelName,
            checkingPremium,
            showAccessProgress,
            lockedChannel,
            tab,
            firstPremiumAttempt,
            context,
            prefs,
            recent,
            selected,
            playbackOwner,
            playbackEpoch,
            minimized,
            pendingChannel,
            accountOpen,
            c
        )
    }
}
