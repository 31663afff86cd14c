/*
 * Renders the phone layout by passing a large set of state holders and flags to PremiumPhone and
 * turning its callbacks into writes on those holders. Plain values such as the visible channel
 * list and the premium flags are fixed when the host is built. The delegates are read during
 * composition, so changes to them recompose the phone UI. Opening a channel goes through
 * bhoomAppOpen, which receives the same delegates so it can update selection, playback, recents
 * and access-check state together. Counter delegates such as membership retry and catalog refresh
 * are only incremented here and never read back.
 */
package org.tallatia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Constructor values typed as plain Boolean, List or String are fixed for this instance, so
 * changing them needs a new host. The MutableState and MutableIntState parameters are shared
 * holders: writes made by the callbacks below are seen by whoever else holds the same delegate.
 */
internal class BhoomAppPhoneHost(private val phoneState: SaveableStateHolder, private val phoneEpochDelegate: MutableIntState, private val visibleChannels: List<Channel>, private val premiumVisible: Boolean, private val premiumPending: Boolean, private val premiumCheckFailed: Boolean, private val tabDelegate: MutableState<String>, private val subscription: SubscriptionClient, private val firstPremiumAttemptDelegate: MutableState<Int>, private val scope: CoroutineScope, private val context: Context, private val prefs: SharedPreferences, private val toggle: (Channel) -> Unit, private val confirmExitDelegate: MutableState<Boolean>, private val catalogVisible: Boolean, private val miniVisible: Boolean, private val homeSlides: List<Channel>, private val visitToken: String, private val membershipRetryDelegate: MutableIntState, private val favouritesDelegate: MutableState<Set<String>>, private val recentDelegate: MutableState<List<String>>, private val loadingDelegate: MutableState<Boolean>, private val failureDelegate: MutableState<CatalogProblem?>, private val refreshDelegate: MutableIntState, private val openingRequestDelegate: MutableState<ChannelOpenRequest?>, private val playJobDelegate: MutableState<Job?>, private val playAttemptDelegate: MutableIntState, private val openingChannelNameDelegate: MutableState<String>, private val checkingPremiumDelegate: MutableState<Boolean>, private val showAccessProgressDelegate: MutableState<Boolean>, private val lockedChannelDelegate: MutableState<Channel?>, private val selectedDelegate: MutableState<Channel?>, private val playbackOwnerDelegate: MutableState<String?>, private val playbackEpochDelegate: MutableIntState, private val minimizedDelegate: MutableState<Boolean>, private val pendingChannelDelegate: MutableState<Channel?>, private val accountOpenDelegate: MutableState<Boolean>, private val footerHeightPxDelegate: MutableIntState, private val premiumCountDelegate: MutableState<Int?>, private val watchCatalogRevisionDelegate: MutableIntState, private val catalogOwnerDelegate: MutableState<String>) {
        // As an operator invoke, a host instance is called like a composable function, so the host
        // is written as host() inside a parent composable.
        @Composable
        operator fun invoke() {
                        // Saved phone state is keyed by the phone epoch, so a new epoch starts fresh.
                        val phoneKey = "phone-${phoneEpochDelegate.intValue}"
                        // Saveable state inside PremiumPhone is stored under phoneKey. When the
                        // epoch goes from 3 to 4, the key changes from phone-3 to phone-4, so
                        // state saved under phone-3 is not restored into the new content.
                        phoneState.SaveableStateProvider(key = phoneKey) {
                            // showWatchHome is true only when all three parts hold: premium is
                            // visible, the catalog owner differs from visitToken, and there is no
                            // catalog failure. For example, with premium visible and no failure,
                            // an owner equal to visitToken still gives false. The channel to open
                            // is passed last and by position, after the named arguments. The
                            // footer callback stores the reported pixel height in
                            // footerHeightPxDelegate and overwrites the previous value on each
                            // call.
                            PremiumPhone(
                                channels = visibleChannels,
                                premiumReady = premiumVisible,
                                premiumPending = premiumPending,
                                premiumCheckFailed = premiumCheckFailed,
                                onMembershipRetry = { membershipRetryDelegate.intValue += 1 },
                                selectedTab = tabDelegate.value,
                                onTabChange = { tabDelegate.value = it },
                                favouriteIds = favouritesDelegate.value,
                                recentChannelIds = recentDelegate.value,
                                loadingChannels = loadingDelegate.value,
                                catalogProblem = failureDelegate.value,
                                onRefreshCatalog = { refreshDelegate.intValue += 1 },
                                onOpenChannel = { ch -> bhoomAppOpen(subscription=subscription, scope=scope, openingRequestDelegate=openingRequestDelegate, playJobDelegate=playJobDelegate, playAttemptDelegate=playAttemptDelegate, openingChannelNameDelegate=openingChannelNameDelegate, checkingPremiumDelegate=checkingPremiumDelegate, showAccessProgressDelegate=showAccessProgressDelegate, lockedChannelDelegate=lockedChannelDelegate, selectedTabDelegate=tabDelegate, firstPremiumAttemptDelegate=firstPremiumAttemptDelegate, context=context, prefs=prefs, recentDelegate=recentDelegate, selectedDelegate=selectedDelegate, playbackOwnerDelegate=playbackOwnerDelegate, playbackEpochDelegate=playbackEpochDelegate, minimizedDelegate=minimizedDelegate, pendingChannelDelegate=pendingChannelDelegate, accountOpenDelegate=accountOpenDelegate, ch) },
                                onToggleFavourite = toggle,
                                onConfirmExit = { confirmExitDelegate.value = true },
                                catalogVisible = catalogVisible,
                                miniPlayerMode = miniVisible,
                                onFooterHeightChange = { height -> footerHeightPxDelegate.intValue = height },
                                premiumCount = premiumCountDelegate.value,
                                homeSlides = homeSlides,
                                watchHistoryRevision = watchCatalogRevisionDelegate.intValue,
                                showWatchHome = premiumVisible && catalogOwnerDelegate.value != visitToken && failureDelegate.value == null,
                            )
                        }
        }
}
