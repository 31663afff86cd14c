/*
 * Draws one cell of the featured row: it takes the channel at the grid index, checks favourite and
 * focus-return state, and passes ChannelTile a play action, a favourite toggle and a focus-restore
 * callback. Each callback lives in a remembered slot and is rebuilt only when its own inputs
 * change. Tile keys use the "featured-" prefix, so featured tiles and channel-grid tiles for the
 * same channel never share a navigation or focus key.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FeaturedItemContent(
    private val items: List<Channel>,
    private val featuredTiles: List<Channel>,
    private val tv: Boolean,
    private val subscription: SubscriptionClient,
    private val tab: MutableState<String>,
    private val firstPremiumAttempt: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val toggle: (Channel) -> Unit,
    private val gridRight: TvGridRightNavigation,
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
        // index must fall inside items, or the lookup throws.
        val channel = items[index]
        // Key of the tile to the right, if any, for D-pad navigation
        val next = nextTvGridTileIndex(index, featuredTiles.size)?.let { nextIndex ->
            "featured-" + featuredTiles[nextIndex].id
        }
        // Ids are matched as strings against the favourites set.
        val fav = favourites.value.contains(channel.id.toString())
        // Only these inputs can rebuild the play action, and the other state holders it
        // receives stay as first captured until one of these changes.
        val openChannel = remember(channel, subscription, tab, firstPremiumAttempt, coroutineScope, context, prefs) {
            OpenChannelAction(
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
        // Rebuilt only when toggle or the channel changes.
        val favouriteAction = remember(toggle, channel) { ToggleChannelAction(toggle, channel) }
        // Holds only when restoring is on and the saved key is this tile's, e.g. channel id 9
        // needs "featured-9".
        val restoreFocus =
            tvRestoreFocus.value && tvReturnKey.value == "featured-${channel.id}"
        // The right-hand key is null when nextTvGridTileIndex finds no neighbour in
        // featuredTiles.
        val tvTileNavigation =
            gridRight.tile("featured-${channel.id}", next)
        // Made once and never rebuilt, since no input is checked before reuse.
        val onFocusRestored = remember {
            ClearTvReturnAction(
                tvReturnKey,
                tvRestoreFocus
            )
        }
        // Featured tiles get no focus requester, so only the channel grid can take the
        // first-channel focus.
        ChannelTile(
            channel,
            fav,
            tv,
            openChannel,
            favouriteAction,
            restoreFocus,
            tvTileNavigation,
            null,
            onFocusRestored
        )
    }
}
