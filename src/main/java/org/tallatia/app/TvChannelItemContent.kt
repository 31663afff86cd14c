/*
 * Draws one cell of the channel grid: for a grid position it takes the channel at that index,
 * works out favourite and focus state, and hands ChannelTile three click callbacks. The callbacks
 * are remembered and rebuilt only when the inputs they were built from change, so recomposing a
 * tile does not make new actions. Shared UI state arrives as MutableState holders from the caller
 * and is passed through to the actions as they are.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TvChannelItemContent(
    private val items: List<Channel>,
    private val filtered: List<Channel>,
    private val tv: Boolean,
    private val subscription: SubscriptionClient,
    private val tab: MutableState<String>,
    private val firstPremiumAttempt: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val toggle: (Channel) -> Unit,
    private val gridRight: TvGridRightNavigation,
    private val tvFirstChannelFocus: FocusRequester,
    private val favourites: MutableState<Set<String>>,
    private val tvReturnKey: MutableState<String?>,
    private val openingRequest: MutableState<ChannelOpenRequest?>,
    private val playJob: MutableState<Job?>,
    private val playAttempt: MutableIntState,
    private val openingChannelName: MutableState<String>,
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
    private val tvRestoreFocus: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be a valid position in items, or this lookup throws.
        val channel = items[index]
        // Key of the tile to the right, if any, for D-pad navigation
        val next = nextTvGridTileIndex(index, filtered.size)?.let { nextIndex ->
            "channel-" + filtered[nextIndex].id
        }
        // Favourites hold ids as strings, so id 7 matches the entry "7".
        val fav = favourites.value.contains(channel.id.toString())
        // Only these seven inputs are compared. The other holders passed to the action are not
        // checked, so replacing one with a new holder keeps the cached action on the old one.
        val openChannel = remember(channel, subscription, tab, firstPremiumAttempt, coroutineScope, context, prefs) {
            TvChannelOpenAction(
                channel,
                tvReturnKey,
                subscription,
                coroutineScope,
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
                accountOpen
            )
        }
        // The favourite action depends only on toggle and the channel, so changes to tab or
        // subscription leave it cached.
        val favouriteAction = remember(toggle, channel) { ToggleChannelAction(toggle, channel) }
        // True only for the tile whose key was saved in tvReturnKey while restoring is on,
        // e.g. channel id 42 matches "channel-42".
        val restoreFocus =
            tvRestoreFocus.value && tvReturnKey.value == "channel-${channel.id}"
        val tvTileNavigation =
            gridRight.tile("channel-${channel.id}", next)
        // Only the first cell on the Live or Premium tab gets the shared first-channel
        // requester, so at most one tile holds it.
        val tvFocusRequester = if (index == 0 && (tab.value == "Live" || tab.value == "Premium")) tvFirstChannelFocus else null
        // Built once with no change check, so it keeps the tvReturnKey and tvRestoreFocus
        // holders it captured at first composition.
        val onFocusRestored = remember {
            ClearTvReturnAction(
                tvReturnKey,
                tvRestoreFocus
            )
        }
        ChannelTile(
            channel,
            fav,
            tv,
            openChannel,
            favouriteAction,
            restoreFocus,
            tvTileNavigation,
            tvFocusRequester,
            onFocusRestored
        )
    }
}
