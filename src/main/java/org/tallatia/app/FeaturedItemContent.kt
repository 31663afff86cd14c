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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FeaturedItemContent(
    private val items: List<Channel>,
    private val featuredTiles: List<Channel>,
    private val tv: Boolean,
    private val subscription: SubscriptionClient,
    private val tab: MutableState<String>,
    private val firstPremiumAttempt: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val toggle: (Channel) -> Unit,
    private val gridRight: TvGridRightNavigation,
    private val favourites: MutableState<Set<String>>,
    private val tvReturnKey: MutableState<String>,
    private val openingRequest: MutableState<Int>,
    private val playJob: MutableState<Job?>,
    private val playAttempt: MutableIntState,
    private val openingChannelName: MutableState<String>,
    private val checkingPremium: MutableState<Boolean>,
    private val showAccessProgress: MutableState<Boolean>,
    private val lockedChannel: MutableState<Channel?>,
    private val recent: MutableState<List<String>>,
    private val selected: MutableState<Channel?>,
    private val playbackOwner: MutableState<String>,
    private val playbackEpoch: MutableIntState,
    private val minimized: MutableState<Boolean>,
    private val pendingChannel: MutableState<Channel?>,
    private val accountOpen: MutableState<Boolean>,
    private val tvRestoreFocus: MutableState<Boolean>
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // When the caller's flags leave the bits under 6 or 48 clear, the composer compares scope
        // or index itself, adding 4 or 2 for scope and 32 or 16 for index.
        sourceInformation(composer, "C579@25929L26:LazyGridDsl.kt#7791vq")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty =
                changed or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A declined shouldExecute skips the whole group, leaving the remembered actions
        // untouched.
        if (!composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1229287273,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:579)"
                )
            }
            // index must fall inside items, or the lookup throws.
            val channel = items[index]
            composer.startReplaceGroup(1072212047)
            // Key of the tile to the right, if any, for D-pad navigation
            val next = nextTvGridTileIndex(index, featuredTiles.size)?.let { nextIndex ->
                "featured-" + featuredTiles[nextIndex].id
            }
            // Ids are matched as strings against the favourites set.
            val fav = favourites.value.contains(channel.id.toString())
            val tvMode = tv
            composer.startReplaceGroup(-1224400529)
            // All seven comparisons run on each pass because of the plain or. Only these inputs
            // can rebuild the play action, and the other state holders it receives stay as first
            // captured until one of these changes.
            val play =
                composer.changedInstance(channel) or composer.changedInstance(subscription) or composer.changed(tab) or composer.changed(
                    firstPremiumAttempt
                ) or composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changedInstance(
                    prefs
                )
            val rememberedPlay = composer.rememberedValue()
            // An Empty slot means first composition, so a fresh FeaturedPlayAction is stored.
            val openChannel = if (play || rememberedPlay === Composer.Empty) {
                FeaturedPlayAction(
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
                ).also { next2 ->
                    composer.updateRememberedValue(next2)
                }
            } else {
                rememberedPlay as Function0<Unit>
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1633490746)
            // Rebuilt only when toggle or the channel changes.
            val toggleFavourite = composer.changed(toggle) or composer.changedInstance(channel)
            var remembered = composer.rememberedValue()
            val favouriteAction = if (toggleFavourite || remembered === Composer.Empty) {
                FeaturedToggleAction(toggle, channel).also { action ->
                    composer.updateRememberedValue(action)
                }
            } else {
                remembered as Function0<Unit>
            }
            composer.endReplaceGroup()
            // Holds only when restoring is on and the saved key is this tile's, e.g. channel id 9
            // needs "featured-9".
            val restoreFocus =
                tvRestoreFocus.value && tvReturnKey.value == "featured-${channel.id}"
            // The right-hand key is null when nextTvGridTileIndex finds no neighbour in
            // featuredTiles.
            val tvTileNavigation =
                gridRight.tile("featured-${channel.id}", next)
            composer.startReplaceGroup(-1633490746)
            remembered = composer.rememberedValue()
            // Made once and never rebuilt, since no input is checked before reuse.
            val allowRefreshFocusRestore = if (remembered === Composer.Empty) {
                FeaturedRestoreFocusAction(
                    tvReturnKey,
                    tvRestoreFocus
                ).also { action ->
                    composer.updateRememberedValue(action)
                }
            } else {
                remembered as Function0<Unit>
            }
            composer.endReplaceGroup()
            // Featured tiles get no focus requester, so only the channel grid can take the
            // first-channel focus, and they pass 128 where the channel grid passes 0.
            ChannelTile(
                channel,
                fav,
                tvMode,
                openChannel,
                favouriteAction,
                restoreFocus,
                tvTileNavigation,
                null,
                allowRefreshFocusRestore,
                composer,
                100663680,
                128
            )
            // Ends the group opened after the channel lookup, matching the start order above.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
