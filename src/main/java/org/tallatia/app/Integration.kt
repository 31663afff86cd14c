/*
 * Wires the app to AdMob, Google Cast and Firebase messaging through one object that holds only
 * constants. An activity calls initialize to start the enabled SDKs, and Banner and CastButton are
 * composables placed in the UI. Banner keeps one AdView for as long as it stays composed and
 * destroys it when it leaves. CastButton registers a session listener while composed. When a Cast
 * session starts or resumes, or is already connected, it loads the given stream on the receiver
 * and pauses the local ExoPlayer once the load succeeds.
 */
package org.tallatia.app

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Bhoom TV integration layer.
 *
 *  - AdMob banner  : a standard AdView banner, only when ADS_ENABLED is set.
 *  - Chromecast    : real MediaRouteButton + SessionManager; when a session connects,
 *                    the current stream is loaded to the receiver.
 *  - Firebase      : starts ONLY when non-blank config is supplied below. With the
 *                    values blank it is skipped.
 *
 * Failures in the Firebase setup and in obtaining the CastContext are caught.
 */
object Integration {

    // ── AdMob (the banner ID is Google's sample test ID) ──
    const val ADS_ENABLED = false
    const val BANNER_ID = "ca-app-pub-3940256099942544/6300978111"   // Google sample banner (test)

    // ── Firebase (optional; left blank, Firebase is not started) ──
    const val FIREBASE_APP_ID = ""    // e.g. 1:1234567890:android:abc123   ← FILL ME
    const val FIREBASE_API_KEY = ""   // e.g. AIza...                       ← FILL ME
    const val FIREBASE_PROJECT_ID = ""
    const val FIREBASE_SENDER_ID = ""

    /**
     * Each SDK step runs inside runCatching, so a thrown exception stops only the rest of that
     * block and never reaches the caller.
     */
    fun initialize(activity: MainActivity) {
        // ── AdMob: init SDK ──
        if (ADS_ENABLED) runCatching {
            MobileAds.initialize(activity) { }
        }

        // ── Firebase: programmatic init ONLY when config is present ──
        if (FIREBASE_APP_ID.isNotBlank() && FIREBASE_API_KEY.isNotBlank() &&
            FIREBASE_PROJECT_ID.isNotBlank() && FIREBASE_SENDER_ID.isNotBlank()
        ) {
            // The steps run in order, so an exception from initializeApp also skips the permission
            // request and the topic subscription.
            runCatching {
                // Firebase throws when a duplicate default app is initialized, so initializing
                // only when no FirebaseApp exists lets initialize be called again without error.
                if (FirebaseApp.getApps(activity).isEmpty()) {
                    FirebaseApp.initializeApp(
                        activity,
                        FirebaseOptions.Builder()
                            .setApplicationId(FIREBASE_APP_ID)
                            .setApiKey(FIREBASE_API_KEY)
                            .setProjectId(FIREBASE_PROJECT_ID)
                            .setGcmSenderId(FIREBASE_SENDER_ID)
                            .build()
                    )
                }
                // Runtime notification permission on Android 13+ so push can actually display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // The request is asynchronous, and the subscription below runs whether or not
                    // the user grants it.
                    activity.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
                }
                // Broadcast topic for push notifications.
                FirebaseMessaging.getInstance().subscribeToTopic("tallatia_news")
            }
        }
        // If config is blank, Firebase is skipped entirely.
    }

    /** AdMob banner. Renders nothing if ads are disabled. */
    @Composable
    fun Banner() {
        // The early return comes before any remember or effect, so no AdView is created or loaded
        // unless ADS_ENABLED is true.
        if (!ADS_ENABLED) return
        val ctx = LocalContext.current
        // Remembered so that recomposition reuses the same AdView and loadAd is issued once each
        // time the banner enters composition.
        val ad = remember {
            AdView(ctx).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = BANNER_ID
                loadAd(AdRequest.Builder().build())
            }
        }
        // Destroys the remembered AdView when the banner leaves composition, and the next entry
        // builds and loads a new one.
        DisposableEffect(ad) {
            onDispose { ad.destroy() }
        }
        AndroidView(factory = { ad })
    }

    /** Chromecast button. Real MediaRouteButton set up through CastButtonFactory.
     *  On connect the current stream is loaded to the receiver and the local player paused.
     *  `hidden` renders nothing; `visible` collapses the button to zero size and GONE. */
    @Composable
    fun CastButton(
        url: String,
        title: String,
        type: String,
        hidden: Boolean,
        player: ExoPlayer,
        visible: Boolean = true
    ) {
        // This return also skips the listener below, so a hidden button never auto-casts, unlike
        // visible=false, which keeps the listener.
        if (hidden) return
        val ctx = LocalContext.current
        // The lookup runs once per composition entry, and if it throws, the result is null and
        // nothing is rendered or registered.
        val castContext = remember {
            runCatching { CastContext.getSharedInstance(ctx) }.getOrNull()
        } ?: return
        val sessionManager = castContext.sessionManager

        fun send(session: CastSession) {
            // Types are compared case-insensitively, and anything other than dash is treated as
            // HLS, so "DASH" gives application/dash+xml and "hls" gives application/x-mpegURL.
            val mime = if (type.equals("dash", true)) "application/dash+xml" else "application/x-mpegURL"
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
                putString(MediaMetadata.KEY_TITLE, title)
            }
            val mediaInfo = MediaInfo.Builder(url)
                .setContentType(mime)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata)
                .build()
            // Without a remote media client nothing is loaded and the local player keeps playing.
            val remote = session.remoteMediaClient ?: return
            // The local player is paused only after the receiver reports success, so a failed load
            // leaves it playing.
            remote.load(MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(true).build())
                ?.setResultCallback { if (it.status.isSuccess) player.pause() }
        }

        // Keyed on url, so a new url removes the old listener and registers a fresh one, and if a
        // session is already connected it immediately sends the new stream.
        DisposableEffect(sessionManager, url) {
            // Auto-control: cast the active stream the moment a session connects.
            val listener = object : SessionManagerListener<CastSession> {
                override fun onSessionStarted(s: CastSession, id: String) {
                    send(s)
                }
                override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) {
                    send(s)
                }
                override fun onSessionStarting(s: CastSession) {}
                override fun onSessionStartFailed(s: CastSession, error: Int) {}
                override fun onSessionEnding(s: CastSession) {}
                override fun onSessionEnded(s: CastSession, error: Int) {}
                override fun onSessionResuming(s: CastSession, id: String) {}
                override fun onSessionResumeFailed(s: CastSession, error: Int) {}
                override fun onSessionSuspended(s: CastSession, reason: Int) {}
            }
            sessionManager.addSessionManagerListener(listener, CastSession::class.java)
            // Already connected when this screen appears → load immediately.
            sessionManager.currentCastSession?.takeIf { it.isConnected }
                ?.let { send(it) }
            // Unregistering when the button leaves composition means a disposed screen never casts
            // when a later session connects.
            onDispose {
                sessionManager.removeSessionManagerListener(listener, CastSession::class.java)
            }
        }

        // With visible false the button stays composed at zero size and GONE, so the session
        // listener above remains active.
        AndroidView(
            factory = { context ->
                MediaRouteButton(context).apply { CastButtonFactory.setUpMediaRouteButton(context, this) }
            },
            modifier = Modifier.size(if (visible) 48.dp else 0.dp),  // zero size when not visible
            update = { it.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE }
        )
    }
}
