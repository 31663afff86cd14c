/*
 * Runs a TV sign-in in which the screen shows a short code and a QR image and waits for a phone to
 * approve it. A LaunchedEffect keyed on attempt and navigating starts a session with tvqr_start.
 * It then polls tvqr_poll every three seconds until a deadline and writes the remembered state
 * that the UI below reads. Incrementing attempt restarts the whole flow. Cancel, or Back in
 * compact mode, sets navigating, which stops polling, sends tvqr_cancel and then calls onBack. A
 * separate dialog confirms a finished link and moves focus to its Done button.
 */
package org.tallatia.app

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Encodes the URL into a 480 by 480 QR matrix with a margin of 4 and copies it row by row into an
 * ARGB bitmap, black for set modules and white for the rest. Encoding can throw, so the caller
 * wraps this in runCatching.
 */
private fun tvQrBitmap(url: String): Bitmap {
    val matrix = QRCodeWriter().encode(
        url,
        BarcodeFormat.QR_CODE,
        480,
        480,
        mapOf(EncodeHintType.MARGIN to 4)
    )
    val pixels = IntArray(matrix.width * matrix.height)
    for (index in pixels.indices) {
        // The flat index splits into column and row, e.g. with width 480, index 961 gives x 1 and
        // y 2.
        val x = index % matrix.width
        val y = index / matrix.width
        pixels[index] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

@Composable
internal fun TvQrLogin(
    client: SubscriptionClient,
    onSuccess: (String) -> Unit,
    onBack: () -> Unit,
    compact: Boolean = false
) {
    // Each increment changes a key of the effect below, which cancels the old session and requests
    // a fresh code.
    var attempt by remember { mutableIntStateOf(0) }
    var tvQrSecret by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var expires by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf("Creating secure sign-in code…") }
    var limit by remember { mutableStateOf(false) }
    // True while the effect runs. It gates the countdown, the QR image and the progress bar, and
    // the New code button is enabled only when it is false.
    var active by remember { mutableStateOf(true) }
    // Once set it is never reset here, so a restarted effect returns at once and both buttons stay
    // disabled.
    var navigating by remember { mutableStateOf(false) }
    // Lets the running loop call the latest onSuccess without restarting the effect when the
    // caller passes a new lambda.
    val currentOnSuccess by rememberUpdatedState(onSuccess)
    val scope = rememberCoroutineScope()

    LaunchedEffect(attempt, navigating) {
        if (navigating) return@LaunchedEffect
        active = true
        limit = false
        // Clears the previous session so a stale code or QR never shows while the new start
        // request is pending.
        tvQrSecret = ""; code = ""; url = ""; expires = 0
        status = "Creating secure sign-in code…"
        try {
            val start = client.request("tvqr_start")
            tvQrSecret = start.getString("secret")
            code = start.getString("code")
            url = start.getString("url")
            // expires_in is clamped to 1..300 seconds before it becomes a deadline, e.g. 600 gives
            // 300000 ms and 0 or a negative value gives 1000 ms.
            val deadline = SystemClock.elapsedRealtime() + start.getInt("expires_in").coerceIn(1, 300) * 1000L
            status = "Waiting for your mobile confirmation…"
            while (isActive && SystemClock.elapsedRealtime() < deadline) {
                // Rounds the remaining milliseconds up to whole seconds, so 4001 ms shows 5 and 1
                // ms shows 1. It is refreshed once per loop, so the countdown moves in steps of
                // about three seconds.
                expires = ((deadline - SystemClock.elapsedRealtime() + 999L) / 1000L).toInt().coerceAtLeast(0)
                delay(3000L)
                // Re-check after waking — a poll in flight at the deadline must not extend expiry.
                if (SystemClock.elapsedRealtime() >= deadline) break
                val poll = client.request("tvqr_poll", "secret" to tvQrSecret)
                // Any status other than the three handled ends the session with the expired
                // message.
                when (poll.optString("status")) {
                    "approved" -> {
                        val token = poll.getString("token")
                        // A blank token falls into the generic catch below, which shows the
                        // unavailable message instead of calling onSuccess.
                        if (token.isBlank()) throw IllegalStateException("Check failed.")
                        currentOnSuccess(token)
                        return@LaunchedEffect
                    }
                    "device_limit" -> { limit = true; return@LaunchedEffect }
                    "pending" -> Unit
                    else -> { status = "Code expired. Generate a new code."; return@LaunchedEffect }
                }
            }
            expires = 0
            status = "Code expired. Generate a new code."
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving composition stops the
            // effect instead of being shown as an error.
            throw error
        } catch (error: Exception) {
            // Only errors whose message mentions Device limit switch to the limit screen; every
            // other failure shows the retry message.
            if (error.message?.contains("Device limit", ignoreCase = true) == true) limit = true
            else status = "TV sign-in unavailable. Try again."
        } finally {
            // Runs on every exit, cancellation included, so New code becomes usable again.
            active = false
        }
    }

    // The navigating guard means repeated presses send only one cancel. Setting it restarts the
    // effect, which returns before clearing tvQrSecret, so the secret is still available to the
    // request here.
    val cancelTvQrSession: () -> Unit = {
        if (!navigating) {
            navigating = true
            scope.launch {
                try {
                    // The cancel request is capped at five seconds and is skipped when no session
                    // was created. onBack runs in finally whatever the outcome.
                    if (tvQrSecret.isNotBlank()) withTimeout(5_000) { client.request("tvqr_cancel", "secret" to tvQrSecret) }
                } catch (error: CancellationException) {
                    // Only the timeout is absorbed; a real cancellation of the scope still
                    // propagates after finally has called onBack.
                    if (error is TimeoutCancellationException) Unit else throw error
                }
                catch (_: Exception) { }
                finally { onBack() }
            }
        }
    }
    // Back is intercepted only in compact mode; otherwise this composable does not handle it.
    BackHandler(enabled = compact) { cancelTvQrSession() }

    if (limit) {
        val retryFocus = remember { FocusRequester() }
        // Waiting one frame lets the button attach its focus requester before focus is requested,
        // and runCatching absorbs a request that still fails.
        LaunchedEffect(Unit) { withFrameNanos {}; runCatching { retryFocus.requestFocus() } }
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "!",
                color = MaterialTheme.colorScheme.error,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Device Limit Reached", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("Your account has reached its maximum device limit.", textAlign = TextAlign.Center)
            Text("Sign out from another device or add a device slot, then try again.", textAlign = TextAlign.Center)
            // Clearing limit and incrementing attempt restarts the effect, which calls tvqr_start
            // again.
            Button(onClick = { limit = false; attempt++ }, Modifier.fillMaxWidth().focusRequester(retryFocus).tvAccountFocus(true, 12), shape = RoundedCornerShape(12.dp)) {
                Text("Try again")
            }
        }
        // Early return: the code, QR and buttons are not composed while the limit message shows.
        return
    }

    val qrBitmap = remember(url) {
        // Recomputed only when url changes. Only URLs with the expected prefix are encoded, and an
        // encoding failure yields null, so the image is simply left out.
        if (url.startsWith("https://app.tvlink.example/tv-login.php?code=")) runCatching { tvQrBitmap(url) }.getOrNull() else null
    }

    if (!compact) Text("Sign in to your TV", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Scan the QR code with your phone camera, or enter the code in StreamHub on your phone.")
            // Groups the code in fives, e.g. ABCDEFGHIJ shows as ABCDE-FGHIJ.
            if (code.isNotBlank()) Text(code.chunked(5).joinToString("-"), color = MaterialTheme.colorScheme.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("Google users: sign in on your phone and select Manage subscription → Link a TV.", style = MaterialTheme.typography.bodySmall)
            // The seconds are split into minutes and a zero-padded remainder, so 125 shows as
            // 2:05.
            if (active && code.isNotBlank()) Text("Expires in %d:%02d".format(expires / 60, expires % 60), style = MaterialTheme.typography.labelMedium)
        }
        // The QR shows only while polling is active, so an expired or failed code is not offered
        // for scanning.
        if (qrBitmap != null && active) Image(qrBitmap.asImageBitmap(), "Scan to approve TV login", Modifier.size(if (compact) 152.dp else 168.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(6.dp))
    }
    if (active) LinearProgressIndicator(Modifier.fillMaxWidth())
    Text(status, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Enabled only after the current session has ended and no cancel is under way.
        OutlinedButton(
            { attempt++ }, Modifier.tvAccountFocus(compact, 50),
            enabled = !navigating && !active
        ) { Text("New code") }
        TextButton(cancelTvQrSession, Modifier.tvAccountFocus(compact, 50), enabled = !navigating) { Text("Cancel") }
    }
}

/**
 * Shows a modal confirmation after a TV link. Tapping outside does not dismiss it, but a dismiss
 * request and the Done button both call onDone. After the first frame, focus moves to Done so a
 * remote can confirm at once.
 */
@Composable
fun TvLinkSuccessDialog(onDone: () -> Unit) {
    val doneFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDone, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.widthIn(max = 640.dp).fillMaxWidth(0.85f),
            RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text(
                    "✓",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 44.sp,
                    textAlign = TextAlign.Center
                )
                Text(
                    "TV Link Successful",
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Your subscription has been activated. Thank you for your subscription.",
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
                Button(
                    onDone, Modifier.fillMaxWidth().focusRequester(doneFocus).tvAccountFocus(true, 50),
                    shape = RoundedCornerShape(50)
                ) { Text("Done") }
            }
        }
    }
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { doneFocus.requestFocus() } }
}
