/*
 * Renders the wide TV hero slider as one lazy grid item and sends each slide click either to the
 * Premium tab or into bhoomAppOpen. The class keeps references to screen state owned by its caller
 * and hands them straight on, so bhoomAppOpen writes to the same holders the rest of the screen
 * reads. Focus return is keyed on tvReturnKey: a slide click stores "tv-home-slider", and when
 * tvRestoreFocus is later raised the hero takes focus back and clears both values.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every MutableState here belongs to the caller, and writes made through these references are seen
 * by the whole screen.
 */
internal class TvWideHeroItemContent(
    private val tvSlides: List<Channel>,
    private val activeTabFocus: FocusRequester,
    private val tvViewport: Dp,
    private val scope: CoroutineScope,
    private val tvHomeGridState: LazyGridState,
    private val premiumVisible: Boolean,
    private val tab: MutableState<String>,
    private val subscription: SubscriptionClient,
    private val firstPremiumAttempt: MutableState<Int>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val tvRestoreFocus: MutableState<Boolean>,
    private val tvReturnKey: MutableState<String?>,
    private val openingRequest: MutableState<ChannelOpenRequest?>,
    private val playJob: MutableState<Job?>,
    private val playAttempt: MutableIntState,
    private val openingChannelName: MutableState<String?>,
    private val checkingPremium: MutableState<Boolean>,
    private val showAccessProgress: MutableState<Boolean>,
    private val lockedChannel: MutableState<Channel?>,
    private val recent: MutableState<List<String>>,
    private val selected: MutableState<Channel?>,
    private val playbackOwner: MutableState<String?>,
    private val playbackEpoch: MutableIntState,
    private val minimized: MutableState<Boolean>,
    private val pendingChannel: MutableState<Channel?>,
    private val accountOpen: MutableState<Boolean>,
) {
    /**
     * Reading tvRestoreFocus and tvReturnKey during composition means a change to either
     * recomposes the hero with a fresh restoreFocus value.
     */
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // onFirstDown launches on scope because animateScrollToItem suspends. restoreFocus needs
        // both conditions, so tvRestoreFocus true with tvReturnKey "channel-5" gives false and
        // focus is not pulled into the hero.
        TvWideHero(
            slides = tvSlides,
            firstFocus = activeTabFocus,
            viewportHeight = tvViewport,
            onFirstDown = { scope.launch { tvHomeGridState.animateScrollToItem(1) } },
            restoreFocus = tvRestoreFocus.value && tvReturnKey.value == "tv-home-slider",
            onFocusRestored = {
                tvReturnKey.value = null; tvRestoreFocus.value = false
            },
            onSlideClick = { channel ->
                tvReturnKey.value = "tv-home-slider"
                // Premium slides only lead to the Premium tab while premium content is hidden
                if (channel.premium && !premiumVisible) {
                    // Only the tab changes here, with no open, playback or recent-list update for
                    // this slide.
                    tab.value = "Premium"
                } else {
                    // Every other slide goes through bhoomAppOpen, including premium slides while
                    // premiumVisible is true. tvReturnKey already holds the slider key at this
                    // point, so focus can come back to the hero afterwards.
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
            })
    }
}
