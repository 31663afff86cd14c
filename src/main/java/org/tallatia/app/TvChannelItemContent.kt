/*
 * Draws one cell of the channel grid: for a grid position it takes the channel at that index,
 * works out favourite and focus state, and hands ChannelTile three click callbacks. The callbacks
 * are kept in the composer's remembered slots and rebuilt only when the inputs they were built
 * from change, so recomposing a tile does not make new actions. Shared UI state arrives as
 * MutableState holders from the caller and is passed through to the actions as they are.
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
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TvChannelItemContent(
    private val items: List<Channel>,
    private val filtered: List<Channel>,
    private val tv: Boolean,
    private val subscription: SubscriptionClient,
    private val tab: MutableState<String>,
    private val firstPremiumAttempt: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val toggle: (Channel) -> Unit,
    private val gridRight: TvGridRightNavigation,
    private val tvFirstChannelFocus: FocusRequester,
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
        sourceInformation(composer, "C579@25929L26:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // dirty starts as the caller's flags, and the composer compares scope only when the bits
        // under 6 are clear, adding 4 if it changed and 2 if not.
        if (changed and 6 == 0) {
            dirty =
                changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Index gets the same treatment under mask 48, adding 32 when it changed and 16 when not.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When shouldExecute declines, skipToGroupEnd keeps the earlier output, so none of the
        // remembered actions below are read or rebuilt.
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
            // index must be a valid position in items, or this lookup throws.
            val channel = items[index]
            composer.startReplaceGroup(-374940681)
            // Key of the tile to the right, if any, for D-pad navigation
            val next = nextTvGridTileIndex(index, filtered.size)?.let { nextIndex ->
                "channel-" + filtered[nextIndex].id
            }
            // Favourites hold ids as strings, so id 7 matches the entry "7".
            val fav = favourites.value.contains(channel.id.toString())
            val tvMode = tv
            composer.startReplaceGroup(-1224400529)
            // Plain or rather than || makes every comparison run each time, so the stored values
            // for all seven inputs stay current. The other holders passed to the action are not
            // checked, so replacing one with a new holder keeps the cached action on the old one.
            val play =
                composer.changedInstance(channel) or composer.changedInstance(subscription) or composer.changed(tab) or composer.changed(
                    firstPremiumAttempt
                ) or composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changedInstance(
                    prefs
                )
            val rememberedPlay = composer.rememberedValue()
            // Composer.Empty marks a slot never filled, so the first composition always builds the
            // action.
            val openChannel = if (play || rememberedPlay === Composer.Empty) {
                TvChannelPlayAction(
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
            // The favourite action depends only on toggle and the channel, so changes to tab or
            // subscription leave it cached.
            val toggleFavourite = composer.changed(toggle) or composer.changedInstance(channel)
            var remembered = composer.rememberedValue()
            val favouriteAction = if (toggleFavourite || remembered === Composer.Empty) {
                TvChannelToggleAction(toggle, channel).also { action ->
                    composer.updateRememberedValue(action)
                }
            } else {
                remembered as Function0<Unit>
            }
            composer.endReplaceGroup()
            // True only for the tile whose key was saved in tvReturnKey while restoring is on,
            // e.g. channel id 42 matches "channel-42".
            val restoreFocus =
                tvRestoreFocus.value && tvReturnKey.value == "channel-${channel.id}"
            val tvTileNavigation =
                gridRight.tile("channel-${channel.id}", next)
            // Only the first cell on the Live or Premium tab gets the shared first-channel
            // requester, so at most one tile holds it.
            val tvFocusRequester = if (index == 0 && (tab.value == "Live" || tab.value == "Premium")) tvFirstChannelFocus else null
            composer.startReplaceGroup(-1633490746)
            remembered = composer.rememberedValue()
            // Built once with no change check, so it keeps the tvReturnKey and tvRestoreFocus
            // holders it captured at first composition.
            val allowRefreshFocusRestore = if (remembered === Composer.Empty) {
                TvChannelRestoreFocusAction(
                    tvReturnKey,
                    tvRestoreFocus
                ).also { action ->
                    composer.updateRememberedValue(action)
                }
            } else {
                remembered as Function0<Unit>
            }
            composer.endReplaceGroup()
            ChannelTile(
                channel,
                fav,
                tvMode,
                openChannel,
                favouriteAction,
                restoreFocus,
                tvTileNavigation,
                tvFocusRequester,
                allowRefreshFocusRestore,
                composer,
                100663680,
                0
            )
            // Closes the group opened after the channel lookup, and every group start above must
            // be matched in this order to keep the slot table aligned.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
