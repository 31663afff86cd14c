/*
 * The watch screen: owns the ExoPlayer and every state holder the player box (WatchPlayerContent),
 * its overlay, the settings and track menus and the server picker share. It starts the first
 * source, moves to the next one when a source fails (Channel.autoFailover), reports failures and
 * the later recovery through SubscriptionClient.autoObserve, allows picture-in-picture while
 * playing, follows the rotation setting and lists the channel's row and the other channels. The
 * same composable draws the mini player (mini) and the picture-in-picture window.
 */
package org.tallatia.app

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/** The ratio modes of the player box, indexed by WatchPlayerContent's resize. */
private val watchRatios = listOf("Fit", "Fill", "Zoom", "16:9", "4:3")

@Composable
internal fun WatchScreen(
    activity: MainActivity,
    subscription: SubscriptionClient,
    channel: Channel,
    channels: List<Channel>,
    tv: Boolean,
    mini: Boolean,
    favourite: Boolean,
    toggle: (Channel) -> Unit,
    openChannel: (Channel) -> Unit,
    back: () -> Unit,
    onExpand: () -> Unit,
    reportTarget: MutableState<StreamReportTarget?>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val sources = remember(channel) { channel.streamSources() }
    val player = remember { ExoPlayer.Builder(context).build() }
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val sourceIndex = remember { mutableIntStateOf(0) }
    val attempted = remember { mutableStateOf(emptySet<Int>()) }
    val attempt = remember { mutableIntStateOf(0) }
    val failure = remember { mutableStateOf<String?>(null) }
    val autoHttpStatus = remember { mutableStateOf<Int?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val buffering = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf(false) }
    val wantsPlay = remember { mutableStateOf(true) }
    val tracks = remember { mutableStateOf<Tracks?>(null) }
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(C.TIME_UNSET) }
    val seekable = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    val videoHeight = remember { mutableIntStateOf(0) }
    val autoQuality = remember { mutableStateOf(true) }
    val controls = remember { mutableStateOf(true) }
    val interaction = remember { mutableIntStateOf(0) }
    val rotation = remember { mutableStateOf(WatchRotation.AUTO) }
    val gestureActive = remember { mutableStateOf(false) }
    val gesture = remember { mutableStateOf("") }
    val gestureLevel = remember { mutableFloatStateOf(0f) }
    val settingsOpen = remember { mutableStateOf(false) }
    val trackMenuOpen = remember { mutableStateOf(false) }
    val sourceMenu = remember { mutableStateOf(false) }
    val trackKind = remember { mutableIntStateOf(0) }
    val playerMuted = remember { mutableStateOf(false) }
    val volumeBeforeMute = remember { mutableFloatStateOf(1f) }
    val wideResize = remember { mutableIntStateOf(PlayerScale.FIT) }
    val portraitResize = remember { mutableIntStateOf(PlayerScale.FIT) }
    val ratioClicks = remember { mutableIntStateOf(0) }
    val ratioNotice = remember { mutableStateOf(false) }
    val deviceUpright = remember { mutableStateOf(true) }
    val playerFocus = remember { FocusRequester() }
    val hiddenFocus = remember { FocusRequester() }
    // The failure last reported for this channel; its recovery is reported once a source plays.
    val reportedFailure = remember { mutableStateOf<StreamReportTarget?>(null) }

    fun start(index: Int) = startWatch(
        sources = sources, player = player, sourceIndex = sourceIndex, attempted = attempted, attempt = attempt,
        failure = failure, autoHttpStatus = autoHttpStatus, errorText = errorText, buffering = buffering, playing = playing,
        wantsPlay = wantsPlay, tracks = tracks, position = position, duration = duration, seekable = seekable,
        dragging = dragging, videoHeight = videoHeight, autoQuality = autoQuality, controls = controls,
        interaction = interaction, index = index,
    )

    fun target(index: Int, code: String) = sources[index].let { StreamReportTarget(channel.id, channel.name, it.name, index + 1, it.type, code) }

    // A failed source is reported (when its code is one reported automatically) and, with
    // autoFailover, the next untried source starts; the last failure stays on screen.
    fun fail(message: String, httpStatus: Int?) {
        val index = sourceIndex.intValue
        errorText.value = message
        autoHttpStatus.value = httpStatus
        buffering.value = false
        val code = automaticReportError(message, httpStatus)
        failure.value = code
        if (code != null) {
            val reported = target(index, code)
            reportedFailure.value = reported
            subscription.autoObserve(reported, "failure")
        }
        attempted.value = attempted.value + index
        val next = if (channel.autoFailover) nextFailoverIndex(sources.size, index, attempted.value) else null
        if (next != null) start(next)
    }

    val listener = remember {
        object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                buffering.value = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    errorText.value = null
                    seekable.value = player.isCurrentMediaItemSeekable
                    duration.longValue = player.duration
                }
                if (state == Player.STATE_ENDED) fail("Stream ended", null)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
                val failed = reportedFailure.value
                if (isPlaying && failed != null) {
                    reportedFailure.value = null
                    subscription.autoObserve(failed, "playing", target(sourceIndex.intValue, ""))
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                wantsPlay.value = playWhenReady
            }

            override fun onTracksChanged(next: Tracks) {
                tracks.value = next
            }

            override fun onPlayerError(error: PlaybackException) {
                fail(error.errorCodeName, (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode)
            }
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(player) {
        val window = activity.window
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        val originalBrightness = window.attributes.screenBrightness
        val originalCutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes.layoutInDisplayCutoutMode else 0
        // Leaving the app pauses the stream unless it keeps playing in the picture-in-picture window.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !activity.inPip) player.pause()
        }
        lifecycle.addObserver(observer)
        player.addListener(listener)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        start(0)
        WatchPlayerDisposable(activity, lifecycle, observer, this, bars, player, listener, originalBrightness, originalCutout)
    }
    DisposableEffect(player) {
        val resolution = VideoHeightListener(videoHeight)
        player.addListener(resolution)
        VideoHeightListenerDisposable(player, resolution)
    }
    // The upright sensor ends RETURN_PORTRAIT once the phone is held upright again, so turning it
    // sideways later goes full screen again.
    DisposableEffect(tv) {
        val upright = if (tv) null else EmbeddedWatchOrientationListener(activity, deviceUpright).also { if (it.canDetectOrientation()) it.enable() }
        WatchListenerDisposable(upright)
    }
    LaunchedEffect(deviceUpright.value, rotation.value) {
        if (deviceUpright.value && rotation.value == WatchRotation.RETURN_PORTRAIT) {
            delay(800)
            rotation.value = WatchRotation.AUTO
        }
    }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val fullLayout = !mini && embeddedFullscreenLayout(tv, landscape, rotation.value)
    SideEffect {
        // Picture-in-picture is allowed while the stream plays; the mini player never rotates.
        activity.pipAllowed = !tv && wantsPlay.value && errorText.value == null
        activity.applyPhoneOrientation(phoneOrientation(tv, activity.inPip, !mini, rotation.value))
        activity.playerImmersive = fullLayout
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (fullLayout) {
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            bars.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            bars.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // The overlay hides itself 4 s after the last interaction while the stream is wanted.
    LaunchedEffect(controls.value, interaction.intValue) {
        if (controls.value && !tv) {
            delay(4_000)
            if (wantsPlay.value && errorText.value == null && !settingsOpen.value && !sourceMenu.value) controls.value = false
        }
    }
    LaunchedEffect(ratioClicks.intValue) {
        if (ratioClicks.intValue > 0) {
            ratioNotice.value = true
            delay(1_500)
            ratioNotice.value = false
        }
    }
    val leave = {
        leavePlayer(tv, activity, back, settingsOpen, trackMenuOpen, sourceMenu, reportTarget, gestureActive, gesture, rotation)
    }
    BackHandler(enabled = !mini) {
        if (fullLayout && !tv) setFull(tv, activity, rotation, gestureActive, gesture, controls, interaction, false) else leave()
    }

    val activeSource = sources[sourceIndex.intValue]
    val multipleAudio = tracks.value?.groups.orEmpty().count { it.type == C.TRACK_TYPE_AUDIO } > 1
    val switchingTo = activeSource.name.takeIf { attempted.value.isNotEmpty() && buffering.value }
    val resize = PlayerScale.effective(fullLayout, mini, activity.inPip, portraitResize.intValue, wideResize.intValue)
    val playerBox: @Composable (Modifier) -> Unit = { boxModifier ->
        BoxWithConstraints(boxModifier.background(Color.Black)) {
            WatchPlayerContent(
                resize, activity, mini, sources, player, onExpand, tv, hiddenFocus, fullLayout, audio, context, watchRatios,
                controls, interaction, switchingTo, buffering, errorText, rotation, gestureActive, gesture, gestureLevel,
                playerFocus, reportTarget, leave, channel, activeSource, sourceIndex, failure, favourite, { toggle(channel) },
                settingsOpen, trackMenuOpen, sourceMenu, videoHeight, multipleAudio, trackKind, tracks, wantsPlay,
                playerMuted, volumeBeforeMute, wideResize, portraitResize, ratioClicks, ratioNotice,
            )(this)
            // The phone's settings menu and track menu (the TV overlay has its own).
            if (!tv && !mini) Box(Modifier.align(Alignment.TopEnd).padding(top = 40.dp, end = 8.dp)) {
                DropdownMenu(expanded = settingsOpen.value, onDismissRequest = { settingsOpen.value = false }) {
                    DropdownMenuContent(multipleAudio, sources, tv, settingsOpen, trackKind, trackMenuOpen, activeSource, sourceMenu, controls, tracks) {
                        showControls(controls, interaction)
                    }
                }
                TrackOptions(trackMenuOpen.value && (trackKind.intValue != 1 || multipleAudio), trackKind.intValue, tracks.value, player) {
                    trackMenuOpen.value = false
                    showControls(controls, interaction)
                }
            }
        }
    }
    Box(modifier) {
        when {
            mini || activity.inPip || fullLayout -> playerBox(Modifier.fillMaxSize())
            activeSource.type.equals("iframe", true) -> EmbeddedWatch(
                activity, channel, channels, activeSource, sourceIndex, tv, favourite, { toggle(channel) }, openChannel,
                reportTarget, { sourceMenu.value = true }, leave,
            )
            else -> Column(Modifier.fillMaxSize().statusBarsPadding()) {
                playerBox(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                WatchChannelList(
                    tv, channel, channels, activeSource, favourite, { toggle(channel) }, playing, buffering, wantsPlay, errorText,
                    { c, s -> reportIssue(c, s, sourceIndex, errorText, failure, reportTarget) }, { showControls(controls, interaction) }, openChannel,
                )
            }
        }
        // The server picker covers the screen; touches outside its card go nowhere.
        if (sourceMenu.value && !mini) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit, PointerAwaitHandler),
                contentAlignment = Alignment.Center,
            ) {
                Surface(Modifier.padding(24.dp).widthIn(max = 420.dp), shape = RoundedCornerShape(16.dp), color = panel) {
                    WatchSourcesContent(
                        remember { ScrollState(0) }, { sourceMenu.value = false }, sources, sourceIndex, attempted, attempt, failure,
                        autoHttpStatus, videoHeight, autoQuality, player, sourceMenu, errorText, buffering, playing, wantsPlay,
                        tracks, position, duration, seekable, dragging, controls, interaction,
                    ).Content()
                }
            }
        }
    }
}
