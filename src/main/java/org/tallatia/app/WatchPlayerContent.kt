/*
 * Draws the watch screen's player: an ExoPlayer-backed PlayerView, plus Compose layers stacked
 * over it in the same box. The owner builds a WatchPlayerContent with the shared player state and
 * calls it with the enclosing BoxWithConstraintsScope. The layers read and write the MutableState
 * holders it was given, so taps, gestures, menus and error buttons all change state that the owner
 * and the overlay helpers also observe. What is drawn depends on three things. The mini layout
 * gets a tap-to-expand surface with a small status icon, the full or inline layout gets gestures,
 * overlays, notices and the error panel, and picture-in-picture shows only the video.
 */
package org.tallatia.app

import android.content.Context
import android.media.AudioManager
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.roundToInt

/**
 * Holds no state of its own: every mutable value is a holder passed in by the caller, so each
 * write here is seen wherever else that holder is read. resize selects the ratio mode and must be
 * a valid index into ratios, because the ratio notice reads ratios[resize].
 */
internal class WatchPlayerContent(
    private val resize: Int,
    private val activity: MainActivity,
    private val miniLayout: Boolean,
    private val sources: List<StreamSource>,
    private val player: ExoPlayer,
    private val onExpand: () -> Unit,
    private val tv: Boolean,
    private val hiddenFocus: FocusRequester,
    private val fullLayout: Boolean,
    private val audio: AudioManager,
    private val context: Context,
    private val ratios: List<String>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
    private val switchingTo: String?,
    private val buffering: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val rotation: MutableState<WatchRotation>,
    private val gestureActive: MutableState<Boolean>,
    private val gesture: MutableState<String>,
    private val gestureLevel: MutableFloatState,
    private val playerFocus: FocusRequester,
    private val reportTarget: MutableState<StreamReportTarget?>,
    private val back: () -> Unit,
    private val channel: Channel,
    private val activeSource: StreamSource,
    private val sourceIndex: MutableIntState,
    private val failure: MutableState<String?>,
    private val favourite: Boolean,
    private val toggle: () -> Unit,
    private val settingsOpen: MutableState<Boolean>,
    private val trackMenuOpen: MutableState<Boolean>,
    private val sourceMenu: MutableState<Boolean>,
    private val videoHeight: MutableIntState,
    private val multipleAudio: Boolean,
    private val trackKind: MutableIntState,
    private val tracks: MutableState<Tracks?>,
    private val wantsPlay: MutableState<Boolean>,
    private val playerMuted: MutableState<Boolean>,
    private val volumeBeforeMute: MutableFloatState,
    private val wideResize: MutableIntState,
    private val portraitResize: MutableIntState,
    private val ratioClicks: MutableIntState,
    private val ratioNotice: MutableState<Boolean>
) {
    // Must be called inside the constraints scope whose box it draws into, because every layer
    // uses matchParentSize or align from that scope. The video is emitted first and the later
    // layers stack above it in call order.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Fixed 16:9 and 4:3 modes size the view itself to that ratio
        val stableRatio: Float? = when (resize) {
            3 -> 16f / 9f
            4 -> 4f / 3f
            else -> null
        }
        // PlayerView resize mode for each of the app's ratio modes
        val exoMode: Int = when (resize) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            3, 4 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        // The video is sized to a fixed ratio only when a ratio mode is active and the player is
        // neither in picture-in-picture nor in the mini layout. In those two cases the video
        // always fills the available space.
        val videoModifier: Modifier = if (stableRatio ==
                null ||
                activity.inPip ||
                miniLayout
            ) {
                Modifier.fillMaxSize()
            } else {
                // Picks the largest frame of the ratio that fits the box. For example, a 400×300
                // dp box in 16:9 gives min(400, 300×16/9≈533) = 400 wide and 225 high. An 800×300
                // dp box gives 533 wide and 300 high.
                val stableWidth: Dp = minOf(
                    boxScope.maxWidth,
                    boxScope.maxHeight * stableRatio
                )
                Modifier.size(
                    width = stableWidth,
                    height = stableWidth / stableRatio
                )
            }
        // factory runs only when the view is first created, so the player, the controller, the
        // buffering display and the focus settings are fixed for the life of that view. update
        // re-applies only resizeMode, which lets a ratio change reach a view that already exists.
        AndroidView(
            factory = { innerContext: Context ->
                val playerView: PlayerView = if (sources
                        .any {
                            it.hasDrm
                        } || tv
                ) {
                    // When any source carries DRM, or the device is a TV, a PlayerView is built
                    // directly. Otherwise the view comes from the player_texture layout.
                    PlayerView(innerContext)
                } else {
                    LayoutInflater
                        .from(innerContext)
                        .inflate(
                            R.layout.player_texture,
                            null,
                            false
                        ) as PlayerView
                }
                playerView.player = player
                playerView.resizeMode = exoMode
                playerView.useController = false
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                playerView.keepScreenOn = true
                // On TV the custom controls own D-pad focus, so keep PlayerView out of the focus chain.
                if (tv) {
                    playerView.isFocusableInTouchMode = false
                    playerView.isFocusable = false
                    playerView.descendantFocusability =
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
                activity.pipSource = playerView
                playerView
            },
            modifier = videoModifier,
            update = { playerView ->
                playerView.resizeMode = exoMode
            }
        )
        // The mini layout has no gestures or overlay controls. A tap calls restorePlayer with
        // onExpand, controls and interaction.
        if (miniLayout) {
            // Compact player: a tap anywhere expands it.
            Box(
                with(boxScope) { Modifier.matchParentSize() }
                    .clickable(
                        onClickLabel = "Expand player",
                        onClick = {
                            restorePlayer(
                                onExpand,
                                controls,
                                interaction
                            )
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Only one status indicator shows, in this priority order: a dimmed spinner while
                // switchingTo is set, then a spinner while buffering with no error, then the error
                // icon. Buffering is ignored once errorText is set.
                if (switchingTo !=
                    null
                ) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .background(
                                Color.Black
                                    .copy(alpha = 0.55f)
                            ),
                        contentAlignment =
                            Alignment
                                .Center
                    ) {
                        CircularProgressIndicator(
                            Modifier
                                .size(22.dp),
                            color = Orange,
                            strokeWidth = 2.dp
                        )
                    }
                } else if (buffering
                        .value &&
                    errorText.value ==
                    null
                ) {
                    CircularProgressIndicator(
                        Modifier
                            .size(20.dp),
                        color = Orange,
                        strokeWidth = 2.dp
                    )
                } else if (errorText.value !=
                    null
                ) {
                    Icon(
                        Icons
                            .Rounded
                            .ErrorOutline,
                        "Stream unavailable",
                        Modifier
                            .size(22.dp),
                        tint = Color.White
                    )
                }
            }
        } else if (!activity.inPip) {
            // While the overlay is hidden on TV, this invisible focusable box gives hiddenFocus a
            // target to request. It is removed as soon as controls becomes true.
            if (tv &&
                !controls.value
            ) {
                Box(
                    with(boxScope) { Modifier.matchParentSize() }
                        .focusRequester(hiddenFocus)
                        .focusable()
                )
            }
            // Toggles the overlay. Only the hidden-to-shown change bumps interaction, so hiding
            // the overlay does not count as an interaction.
            val onVideoClick: () -> Unit = {
                controls.value = !controls.value
                if (controls.value) {
                    interaction.intValue += 1
                }
            }
            // rememberUpdatedState keeps these lambdas current. The tap handler installed with
            // pointerInput(Unit) is never restarted, yet it still calls the latest closure, with
            // the current fullLayout and other values, after recomposition.
            val videoClickState: State<() -> Unit> = rememberUpdatedState(onVideoClick)
            // Requests the opposite of the current layout by passing !fullLayout. setFull also
            // receives the rotation, gesture and control holders.
            val onFullClick: () -> Unit = {
                setFull(
                    tv,
                    activity,
                    rotation,
                    gestureActive,
                    gesture,
                    controls,
                    interaction,
                    !fullLayout
                )
            }
            val fullClickState: State<() -> Unit> = rememberUpdatedState(onFullClick)
            // The tap handler and the volume gesture handler live on one full-size box, which is
            // drawn above the video but below the spinner and overlay. The second pointerInput is
            // keyed on audio, fullLayout and volumeInput, so a change to any of these restarts it.
            val input: PointerInputEventHandler = tapHandler(fullClickState, videoClickState)
            val volumeInput: PointerInputEventHandler = volumeHandler(
                activity,
                context,
                audio,
                gesture,
                gestureLevel,
                gestureActive,
                controls,
                fullLayout,
                interaction
            )
            Box(
                with(boxScope) { Modifier.matchParentSize() }
                    .pointerInput(Unit, input)
                    .pointerInput(audio, fullLayout, volumeInput)
            )
            // A larger spinner in a round dark badge shows while buffering. As in the mini layout,
            // it is suppressed once an error text exists.
            if (buffering.value && errorText.value == null) {
                Box(
                    with(boxScope) {
                        Modifier.align(
                            Alignment.Center
                        )
                    }
                        .size(54.dp)
                        .background(
                            Color.Black
                                .copy(
                                    alpha = 0.76f
                                ),
                            RoundedCornerShape(
                                50
                            )
                        ),
                    contentAlignment =
                        Alignment
                            .Center
                ) {
                    CircularProgressIndicator(
                        Modifier
                            .size(28.dp),
                        color = Orange,
                        strokeWidth = 2.5.dp
                    )
                }
            }
            // A gesture in progress hides the overlay even when controls is true. This keeps the
            // gesture indicator unobstructed without changing the controls flag.
            val controlsVisible: Boolean = controls.value && !gestureActive.value
            // On TV, preserveFocusTree is passed as true when the overlay's visibility is toggled.
            PlayerOverlayVisibility(
                visible = controlsVisible,
                modifier = with(boxScope) { Modifier.matchParentSize() },
                preserveFocusTree = tv
            ) {
                // PlayerControlsOverlay is built from the shared state, and the trailing () invokes
                // it inside the overlay. It receives the same holders, so menu, source,
                // track, mute and ratio changes made there flow back through this class's state.
                PlayerControlsOverlay(
                    fullLayout,
                    tv,
                    playerFocus,
                    activity,
                    reportTarget,
                    back,
                    channel,
                    activeSource,
                    sourceIndex,
                    failure,
                    favourite,
                    toggle,
                    context,
                    rotation,
                    gestureActive,
                    gesture,
                    controls,
                    interaction,
                    settingsOpen,
                    trackMenuOpen,
                    sourceMenu,
                    sources,
                    videoHeight,
                    errorText,
                    multipleAudio,
                    player,
                    trackKind,
                    tracks,
                    buffering,
                    wantsPlay,
                    playerMuted,
                    volumeBeforeMute,
                    ratios,
                    resize,
                    wideResize,
                    portraitResize,
                    ratioClicks
                )()
            }
            // The ratio label shows only while ratioNotice is set and no gesture is active or
            // labelled, so it never overlaps the gesture indicator. It reads ratios[resize], which
            // requires resize to be within the list.
            if (ratioNotice.value &&
                !gestureActive.value &&
                gesture.value.isEmpty()
            ) {
                Text(
                    ratios[resize],
                    with(boxScope) {
                        Modifier.align(
                            Alignment.TopCenter
                        )
                    }
                        .padding(
                            top = 50.dp
                        )
                        .background(
                            Color.Black
                                .copy(
                                    alpha = 0.82f
                                ),
                            RoundedCornerShape(
                                8.dp
                            )
                        )
                        .padding(
                            horizontal = 12.dp,
                            vertical = 5.dp
                        ),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
            // The gesture indicator is present whenever gesture holds a label. "Brightness" places
            // it at the start edge with a sun icon. Any other label places it at the end edge with
            // the volume icon.
            if (gesture.value.isNotEmpty()) {
                Column(
                    with(boxScope) {
                        Modifier.align(
                            if (gesture.value ==
                                "Brightness"
                            ) {
                                Alignment.CenterStart
                            } else {
                                Alignment.CenterEnd
                            }
                        )
                    }
                        .padding(12.dp)
                        .background(
                            Color.Black
                                .copy(alpha = 0.82f),
                            RoundedCornerShape(
                                14.dp
                            )
                        )
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment =
                        Alignment
                            .CenterHorizontally
                ) {
                    Icon(
                        if (gesture.value ==
                            "Brightness"
                        ) {
                            Icons
                                .Rounded
                                .LightMode
                        } else {
                            Icons
                                .Rounded
                                .VolumeUp
                        },
                        null,
                        Modifier
                            .size(26.dp),
                        tint = Orange
                    )
                    Box(
                        Modifier
                            .width(8.dp)
                            .height(74.dp)
                            .background(
                                Color.White
                                    .copy(
                                        alpha = 0.18f
                                    ),
                                RoundedCornerShape(
                                    8.dp
                                )
                            ),
                        contentAlignment =
                            Alignment
                                .BottomCenter
                    ) {
                        // The fill height is gestureLevel clamped to 0–1, so the bar never
                        // overflows its 74 dp track.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(
                                    gestureLevel
                                        .floatValue
                                        .coerceIn(
                                            0f,
                                            1f
                                        )
                                )
                                .background(
                                    Orange,
                                    RoundedCornerShape(
                                        8.dp
                                    )
                                )
                        )
                    }
                    // The percentage uses the unclamped level, rounded. For example, 0.456 × 100 =
                    // 45.6 shows "46%".
                    Text(
                        (gestureLevel.floatValue * 100).roundToInt().toString() +
                            "%",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight =
                            FontWeight
                                .Bold
                    )
                    Text(
                        gesture.value,
                        color = Color.White,
                        fontSize = 10.sp
                    )
                }
            }
            // Reading the error text once into a local keeps the null check and the later uses on
            // the same value within this composition.
            val failedText = errorText.value
            if (failedText != null) {
                // The DRM wording is chosen by a case-insensitive substring match. "drm license
                // failed" and "Widevine DRM error" both select the protected-stream messages.
                val drmError = failedText.contains(
                    "DRM",
                    ignoreCase = true
                )
                Column(
                    with(boxScope) {
                        Modifier.align(
                            Alignment.Center
                        )
                    }
                        .padding(
                            horizontal = 48.dp
                        )
                        .widthIn(
                            max = 330.dp
                        )
                        .background(
                            Color(
                                0xF21A2027L
                            ),
                            RoundedCornerShape(
                                16.dp
                            )
                        )
                        .border(
                            1.dp,
                            Color.White
                                .copy(
                                    alpha = 0.15f
                                ),
                            RoundedCornerShape(
                                16.dp
                            )
                        )
                        .padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment =
                        Alignment
                            .CenterHorizontally
                ) {
                    Text(
                        if (drmError) {
                            "Protected stream unavailable"
                        } else {
                            "Unable to play stream"
                        },
                        color = Color.White,
                        fontWeight =
                            FontWeight
                                .Bold,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        if (drmError) {
                            "Check license access and device support."
                        } else {
                            "Check your connection or try another server."
                        },
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center
                    )
                    Row(
                        horizontalArrangement = Arrangement
                            .spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The Servers button appears only when there is another source to pick.
                        // Both buttons also call showControls so that the overlay, and any menu
                        // they open, becomes visible.
                        if (sources.size > 1) {
                            TextButton(onClick = {
                                sourceMenu.value = true
                                showControls(controls, interaction)
                            }, content = {
                                Text("Servers")
                            })
                        }
                        // Reporting captures the current channel, active source, source index,
                        // error text and failure state into reportTarget through reportIssue.
                        TextButton(onClick = {
                            reportIssue(
                                channel,
                                activeSource,
                                sourceIndex,
                                errorText,
                                failure,
                                reportTarget
                            )
                            showControls(controls, interaction)
                        }, content = {
                            Text("Report")
                        })
                    }
                }
            }
        }
        // The cast button is drawn on touch devices outside picture-in-picture, including the mini
        // layout. In the mini layout its last argument is false, because that argument also
        // requires the overlay to be shown with no gesture active.
        if (!tv && !activity.inPip) {
            Box(
                with(boxScope) {
                    Modifier
                        .align(
                            Alignment.BottomStart
                        )
                }
                    .zIndex(3f)
                    .then(
                        if (fullLayout) {
                            Modifier.windowInsetsPadding(
                                WindowInsets.displayCutout
                            )
                        } else {
                            Modifier
                        }
                    )
                    .padding(
                        start = 4.dp,
                        bottom = 2.dp
                    ),
                contentAlignment =
                    Alignment
                        .Center
            ) {
                // zIndex 3 raises the button above the earlier sibling layers, such as the gesture
                // surface and the overlay, so it stays tappable. The fourth argument is true when
                // the active source has DRM or any request headers.
                Integration.CastButton(
                    activeSource.url,
                    channel.name,
                    activeSource.type,
                    activeSource.hasDrm ||
                        activeSource.headers.isNotEmpty(),
                    player,
                    !miniLayout &&
                        controls.value &&
                        !gestureActive.value
                )
            }
        }
    }
}
