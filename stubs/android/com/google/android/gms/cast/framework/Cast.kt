/*
 * Stand-in for the Google Cast framework (play-services-cast-framework), which needs Play services
 * and a Cast device. CastContext reads the app's OptionsProvider from the manifest like the real
 * one. A session on a stand-in receiver starts with SessionManager.startSession (from a test) or
 * with -Dcast.device=<name>; its RemoteMediaClient keeps what was loaded and whether it plays.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""
        fun setReceiverApplicationId(value: String) = apply { receiverApplicationId = value }
        fun build() = CastOptions(receiverApplicationId)
    }
}

abstract class SessionProvider

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class Session

class CastSession internal constructor(val deviceName: String, receiverApplicationId: String) : Session() {
    var isConnected = true
        internal set
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient(receiverApplicationId)
}

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor(private val options: CastOptions) {
    private val listeners = ArrayList<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        // A listener registered for any other session type is silently dropped here, unlike the
        // Cast SDK, which keeps it and reports sessions of that type to it.
        if (type == CastSession::class.java) listeners += listener as SessionManagerListener<CastSession>
    }

    fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners.removeAll { it === listener }
    }

    /** Connects to a stand-in receiver, as picking a device in the Cast dialog does. */
    fun startSession(deviceName: String): CastSession {
        endCurrentSession()
        val session = CastSession(deviceName, options.receiverApplicationId)
        listeners.toList().forEach { it.onSessionStarting(session) }
        currentCastSession = session
        Log.i("CastStandIn", "session started on $deviceName")
        listeners.toList().forEach { it.onSessionStarted(session, "stand-in-${System.nanoTime()}") }
        return session
    }

    fun endCurrentSession() {
        val session = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(session) }
        session.isConnected = false
        currentCastSession = null
        listeners.toList().forEach { it.onSessionEnded(session, 0) }
    }
}

class CastContext private constructor(val castOptions: CastOptions) {
    val sessionManager = SessionManager(castOptions)

    companion object {
        private var shared: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = shared ?: run {
            val app = context.applicationContext
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            val providerName = info.metaData?.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
                ?: throw IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml")
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            CastContext(provider.getCastOptions(app)).also { created ->
                shared = created
                System.getProperty("cast.device")?.takeIf { it.isNotBlank() }?.let { created.sessionManager.startSession(it) }
            }
        }
    }
}

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        val appId = CastContext.getSharedInstance(context).castOptions.receiverApplicationId
        button.routeSelector = MediaRouteSelector.Builder()
            .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/$appId")
            .build()
    }
}
