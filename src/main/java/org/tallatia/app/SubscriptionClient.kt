/*
 * Talks to a single JSON-over-HTTPS subscription endpoint and keeps the results as Compose state
 * so screens recompose when the session or account changes. Every call goes through request(),
 * which posts the action, a persistent device id and the current bearer token, and throws
 * IllegalStateException with the server's message on any non-success reply. The session token, the
 * device id and the sign-in option flags are persisted in private SharedPreferences. The flags are
 * reloaded after a day and re-fetched behind per-feature mutexes. Playback observations go through
 * a small queue and a single worker coroutine that reports them one at a time.
 */
package org.tallatia.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.InputStream
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Holds one session per instance, so the token, account snapshot and report queue are shared by
 * every caller that uses the same instance.
 */
internal class SubscriptionClient(context: Context) {
    /**
     * Keeps only printable ASCII (0x20 to 0x7E) and at most 120 characters, so the value can be
     * sent as a request header.
     */
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
        .replace(Regex("[^\\x20-\\x7E]"), "")
        .take(120)

    /**
     * A leanback device is reported as "tv" regardless of size; otherwise a smallest width of
     * 600dp or more counts as "tablet".
     */
    private val deviceType = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            "tv"
        } else {
            val width = context.resources.configuration.smallestScreenWidthDp
            if (width >= 600) {
                "tablet"
            } else {
                "phone"
            }
        }

    private val prefs = context.getSharedPreferences("bhoom_subscription", Context.MODE_PRIVATE)
    /**
     * Empty string means signed out; request() only adds an Authorization header when the token is
     * not blank.
     */
    var token by mutableStateOf(prefs.getString("token", "") ?: ""); private set
    /**
     * Generated once and stored, so the same id is sent with every request from this install until
     * app data is cleared.
     */
    private val device = prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device", it).apply()
    }
    var accountSnapshot by mutableStateOf<JSONObject?>(null); private set
    var accountRefreshFailed by mutableStateOf(false); private set
    var tvLinkSuccess by mutableStateOf(false); private set
    private val authUiCacheTtl = 24 * 60 * 60 * 1000L
    private val emailFlagKeys = listOf("otp", "reset", "verify", "registration_required", "registration_ready")
    /**
     * True only if the stored timestamp is between 0 and 24 hours old; a missing key reads as 0,
     * which gives an age of the full epoch time and so counts as stale.
     */
    private fun cachedFlagFresh(key: String): Boolean {
        val age = System.currentTimeMillis() - prefs.getLong(key, 0L)
        return age in 0..authUiCacheTtl
    }
    /**
     * Null means unknown: no fresh cached value, or nothing stored yet.
     */
    var googleAvailability by mutableStateOf<Boolean?>(
        if (cachedFlagFresh("auth_google_at") && prefs.contains("auth_google")) {
            prefs.getBoolean("auth_google", false)
        } else {
            null
        }
    ); private set
    /**
     * A cached object is used only if it parses and contains all five flag keys; anything else
     * falls back to null.
     */
    var emailAvailability by mutableStateOf<JSONObject?>(
        if (cachedFlagFresh("auth_email_at")) {
            runCatching {
                JSONObject(prefs.getString("auth_email_flags", null) ?: "{}")
                    .takeIf { flags -> emailFlagKeys.all(flags::has) }
            }.getOrNull()
        } else {
            null
        }
    ); private set
    var googleAvailabilityFailed by mutableStateOf(false); private set
    var emailAvailabilityFailed by mutableStateOf(false); private set
    private val googleStatusMutex = Mutex()
    private val emailStatusMutex = Mutex()
    private var googleStatusUpdatedAt: Long? = null
    private var emailStatusUpdatedAt: Long? = null
    var activationOptions by mutableStateOf<JSONObject?>(null); private set
    private val accountRefreshMutex = Mutex()

    /**
     * Clearing the snapshot on a token change keeps the previous account's data off screen; saving
     * a blank token also clears it.
     */
    fun saveToken(value: String) {
        if (value != token || value.isBlank()) {
            accountSnapshot = null
            accountRefreshFailed = false
        }
        token = value
        prefs.edit().putString("token", value).apply()
    }

    /**
     * An empty session from TV sign-in is rejected before it can overwrite the stored token.
     */
    fun completeTvLink(value: String) {
        if (value.isBlank()) {
            throw IllegalStateException("TV sign-in returned an empty session.")
        }
        saveToken(value)
        tvLinkSuccess = true
    }

    fun dismissTvLinkSuccess() {
        tvLinkSuccess = false
    }

    suspend fun loadGoogleAvailability(force: Boolean = false) {
        googleStatusMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // Throttles calls unless forced: after a success it waits 120 s; after a failure it
            // retries after 3 s. For example, a failure stamped at 10_000 ms skips a call at
            // 12_000 ms, because 2_000 < 3_000.
            if (!force && googleStatusUpdatedAt?.let { now - it < if (googleAvailabilityFailed) 3_000L else 120_000L } == true) return
            try {
                val status = request("social_status")
                val enabled = status.getBoolean("enabled")
                googleAvailability = enabled
                prefs.edit()
                    .putBoolean("auth_google", enabled)
                    .putLong("auth_google_at", System.currentTimeMillis())
                    .apply()
                googleAvailabilityFailed = false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                googleAvailabilityFailed = true
            } finally {
                // Stamped even on failure or cancellation, so the throttle also limits retries.
                googleStatusUpdatedAt = SystemClock.elapsedRealtime()
            }
        }
    }

    suspend fun loadEmailAvailability(force: Boolean = false) {
        emailStatusMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // Uses the same 120 s / 3 s throttle as the Google check.
            if (!force && emailStatusUpdatedAt?.let { now - it < if (emailAvailabilityFailed) 3_000L else 120_000L } == true) return
            try {
                val status = request("email_auth_status")
                val flags = JSONObject()
                // getBoolean throws if any flag is missing, so a partial reply counts as a failure
                // and the old flags are kept.
                emailFlagKeys.forEach { key -> flags.put(key, status.getBoolean(key)) }
                emailAvailability = flags
                prefs.edit()
                    .putString("auth_email_flags", flags.toString())
                    .putLong("auth_email_at", System.currentTimeMillis())
                    .apply()
                emailAvailabilityFailed = false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                emailAvailabilityFailed = true
            } finally {
                emailStatusUpdatedAt = SystemClock.elapsedRealtime()
            }
        }
    }

    suspend fun loadActivationOptions() {
        try {
            activationOptions = request("activation_status")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any failure hides the activation options instead of keeping stale ones.
            activationOptions = null
        }
    }

    suspend fun refreshAccount(): JSONObject {
        return accountRefreshMutex.withLock {
            // Captures the token so a reply that arrives after the user signed out or switched
            // accounts does not overwrite the new session's state.
            val refreshToken = token
            try {
                val response = request("account")
                if (refreshToken == token && refreshToken.isNotBlank()) {
                    accountSnapshot = response
                    accountRefreshFailed = false
                }
                response
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (refreshToken == token) {
                    accountRefreshFailed = true
                    // Only these server messages end the session; network errors and other
                    // messages keep the token so a later refresh can retry.
                    if (error is IllegalStateException && error.message in setOf(
                            "Session expired or revoked. Sign in again.",
                            "Session expired. Sign in again.",
                            "Sign in required.",
                            "Account blocked.",
                            "Invalid device or blocked account.",
                        )
                    ) {
                        saveToken("")
                    }
                }
                throw error
            }
        }
    }

    private data class AutoObservation(
        val auth: String,
        val target: StreamReportTarget,
        val event: String,
        val observed: StreamReportTarget?,
    )

    /**
     * Capacity 32: when full, trySend fails and autoObserve returns false without starting a
     * cooldown.
     */
    private val autoQueue = Channel<AutoObservation>(32)
    private val autoCooldown = LinkedHashMap<String, Long>()
    private val autoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var autoWorker: Job? = null

    fun autoObserve(
        target: StreamReportTarget,
        event: String,
        observed: StreamReportTarget? = null,
    ): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The dedupe key includes the token, so the same event after a sign-in change is not held
        // back by the earlier session's cooldown.
        val key = listOf(
            token,
            target.channelId,
            target.serverName,
            target.streamType,
            target.errorCode,
            event,
            observed?.serverName,
        ).joinToString("|")
        // Entries older than 60 s are dropped first, so an identical observation is accepted once
        // a minute at most.
        autoCooldown.entries.removeAll { (now - it.value) >= 60_000L }
        if (autoCooldown.containsKey(key)) return false
        if (!autoQueue.trySend(AutoObservation(token, target, event, observed)).isSuccess) return false
        // LinkedHashMap keeps insertion order, so the first key is the oldest; this caps the map
        // at 256 entries.
        if (autoCooldown.size >= 256) autoCooldown.keys.firstOrNull()?.let { autoCooldown.remove(it) }
        autoCooldown[key] = now
        // Reports queued observations one at a time; a "playing" event is only sent after a reported failure.
        if (autoWorker?.isActive != true) autoWorker = autoScope.launch {
            val confirmedFailures = LinkedHashMap<Pair<String, StreamReportTarget>, Long>()
            for (item in autoQueue) {
                val currentTime = SystemClock.elapsedRealtime()
                // Confirmed failures expire after 10 minutes and are dropped as soon as the token
                // changes.
                confirmedFailures.entries.removeAll { (currentTime - it.value) > 600_000L || it.key.first != token }
                // Observations queued under a previous token are skipped rather than sent with a
                // different session.
                if (item.auth != token) continue
                val failureKey = item.auth to item.target
                if (item.event == "playing" && !confirmedFailures.containsKey(failureKey)) continue
                try {
                    val response = request(
                        "auto_stream_report",
                        "event" to item.event,
                        "channel_id" to item.target.channelId,
                        "server_name" to item.target.serverName,
                        "server_position" to item.target.serverPosition,
                        "stream_type" to item.target.streamType,
                        "error_code" to item.target.errorCode,
                        "app_version" to "5.2.5",
                        "observed_server" to item.observed?.serverName.orEmpty(),
                        "observed_position" to (item.observed?.serverPosition ?: 0),
                        "observed_type" to item.observed?.streamType.orEmpty(),
                    )
                    // Only a failure the server marks as reported enables the later "playing"
                    // report for the same token and target.
                    if (item.event == "failure" && response.optBoolean("reported")) {
                        if (confirmedFailures.size >= 256) {
                            confirmedFailures.keys.firstOrNull()?.let(confirmedFailures::remove)
                        }
                        confirmedFailures[failureKey] = currentTime
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Report errors are ignored; the worker moves on to the next observation.
                }
            }
        }
        return true
    }

    suspend fun request(
        action: String,
        vararg params: Pair<String, Any?>,
    ): JSONObject {
        // Read before switching to the IO dispatcher, so the whole request uses the token current
        // at call time.
        val auth = token
        return withContext(Dispatchers.IO) {
            val connection = URL("${BuildConfig.API_BASE_URL}/api/premium.php").openConnection() as HttpURLConnection
            try {
                val quickAuthAction = action == "social_status" || action == "email_auth_status"
                // Redirects are not followed, so a 3xx reply is handled as an error status.
                connection.instanceFollowRedirects = false
                // The two sign-in status checks use short timeouts because they block sign-in
                // screens; since the first branch wins, "social_status" gets 6 s even though it is
                // also in the 25 s set.
                connection.connectTimeout = if (quickAuthAction) 5_000 else 15_000
                connection.readTimeout = when {
                    quickAuthAction -> 6_000
                    action == "auto_stream_report" -> 10_000
                    action == "stream_report" -> 35_000
                    action in setOf(
                        "google_login", "google_link", "account",
                        "social_status", "tvqr_start", "tvqr_poll", "tvqr_cancel", "tvqr_approve",
                    ) -> 25_000
                    else -> 90_000
                }
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-BTV-Device-Name", deviceName)
                connection.setRequestProperty("X-BTV-Device-Type", deviceType)
                if (auth.isNotBlank()) {
                    connection.setRequestProperty("Authorization", "Bearer $auth")
                }
                val body = JSONObject().put("action", action).put("device", device)
                // Extra params are added after "action" and "device", so a param with either name
                // replaces that value.
                params.forEach { (key, value) -> body.put(key, value) }
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // Error replies are read from errorStream so the server's message can be shown; a
                // null stream becomes "{}".
                val stream: InputStream? = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val text = stream?.bufferedReader(Charsets.UTF_8).use { it?.readBoundedText() } ?: "{}"
                // Non-JSON text throws JSONException here; that is an Exception, so callers handle
                // it like any other request failure.
                val data = JSONObject(text)
                // An empty or non-success body gives the default message; callers such as
                // refreshAccount compare this message text.
                if (status !in 200..299 || !data.optBoolean("success")) {
                    throw IllegalStateException(data.optString("message", "Subscription service unavailable"))
                }
                data
            } finally {
                // Disconnects on every path, including thrown exceptions.
                connection.disconnect()
            }
        }
    }

    // The subscription dialog's calls (account, membership, purchases, devices, deletion).
    // The purchase_intent reply of the last submitPurchaseIntent (its pricing feeds the payment page).
    var purchaseOptions by mutableStateOf<JSONObject?>(null); private set

    // The account reply, or null while signed out; a revoked session is ended by refreshAccount.
    suspend fun currentAccount(): JSONObject? = if (token.isBlank()) null else refreshAccount()

    // Starts a registration: the challenge reply, or null when the server signed the account in at once.
    suspend fun signup(email: String, password: String): JSONObject? {
        val reply = request("registration_start", "email" to email.trim(), "password" to password)
        if (reply.has("challenge")) return reply
        saveToken(reply.getString("token"))
        return null
    }

    // Password sign-in; the failure is returned so the dialog can mark the fields.
    suspend fun accountLogin(email: String, password: String): Result<JSONObject> = try {
        Result.success(request("login", "email" to email.trim(), "password" to password))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    // Records a renew / add_devices intent and keeps the reply for the payment page.
    suspend fun submitPurchaseIntent(kind: String): JSONObject =
        request("purchase_intent", "kind" to kind).also { purchaseOptions = it }

    // Withdraws a recorded cancellation.
    suspend fun keepMembership(): JSONObject = request("membership_keep")

    // Records a cancellation at the end of the paid period.
    suspend fun cancelSubscription(reason: String): JSONObject = request("membership_cancel", "reason" to reason.trim())

    // Ends this device's session on the server, then clears it here.
    suspend fun signOut() {
        request("sign_out")
        saveToken("")
    }

    // Ends one device's session (this device's too).
    suspend fun removeDevice(id: String): JSONObject = request("device_remove", "device_id" to id)

    // Deletes the account, confirmed by "password" (the password) or "google" (a Firebase token).
    suspend fun deleteAccount(method: String, secret: String): JSONObject =
        request("delete_account", "method" to method, (if (method == "google") "firebase_token" else "password") to secret)

    // Asks whether a payment was captured; the reply carries the account and a message.
    suspend fun checkPayment(): JSONObject = request("payment_check")

    // The account's payments ({payments: [...]}).
    suspend fun paymentHistory(): JSONObject = request("payment_history")
}
