/*
 * Shows an email-verification step where the user types a six-digit code, while two countdowns
 * (resend cooldown and code expiry) run from a shared clock. The initial JSON seeds the challenge,
 * status text and both deadlines. Verifying sends email, challenge and code through the client and
 * passes the returned token to onDone. Resending replaces the challenge and restarts both
 * deadlines. Both actions go through one guard that allows a single request at a time and reports
 * busy state upward through onBusy.
 */
package org.tallatia.app

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * initial must contain a "challenge" string, because getString throws without one; resend_after
 * and expires_in are read as seconds and default to 60 and 300.
 */
@Composable
internal fun RegistrationCodeForm(
    client: SubscriptionClient,
    email: String,
    initial: JSONObject,
    onDone: (String) -> Unit,
    onChangeEmail: () -> Unit,
    onBusy: (Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme
    // Keyed on initial, so a new initial object resets the challenge and both deadlines, while
    // code, error and status keep their values.
    var challenge by remember(initial) { mutableStateOf(initial.getString("challenge")) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(initial.optString("message", "Check your inbox and spam folder.")) }
    // Deadlines use elapsedRealtime, which is monotonic and ignores wall-clock changes;
    // resend_after 60 gives a deadline 60000 ms from now.
    var resendAt by remember(initial) { mutableLongStateOf(SystemClock.elapsedRealtime() + initial.optInt("resend_after", 60) * 1000L) }
    var expiresAt by remember(initial) { mutableLongStateOf(SystemClock.elapsedRealtime() + initial.optInt("expires_in", 300) * 1000L) }
    var tick by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Refreshes the clock that drives both countdowns.
    LaunchedEffect(Unit) { while (true) { tick = SystemClock.elapsedRealtime(); delay(250) } }
    // Rounds remaining time up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, 1 ms gives 1,
    // and zero or negative gives 0, so 0 appears only once the deadline has passed.
    val resendSeconds = (((resendAt - tick) + 999L) / 1000L).coerceAtLeast(0L)
    val expiresSeconds = (((expiresAt - tick) + 999L) / 1000L).coerceAtLeast(0L)
    // Drops calls while a request is running, clears old messages, then runs block; a non-null
    // result is treated as the token, and null means nothing to hand off.
    fun run(block: suspend () -> String?) {
        if (busy) return
        busy = true; onBusy(true); error = ""; status = ""
        scope.launch {
            val token = try {
                block()
            } catch (exception: CancellationException) {
                // Rethrowing cancellation means a form leaving composition shows no error, while
                // finally still clears the busy state.
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "Unable to verify. Try again."
                null
            } finally {
                busy = false; onBusy(false)
            }
            // onDone runs only after busy has been cleared.
            if (token != null) onDone(token)
        }
    }
    // If the response has no token, getString throws, and run shows that message as the error.
    val verify: () -> Unit = { run { client.request("registration_finish", "email" to email, "challenge" to challenge, "code" to code).getString("token") } }
    val resend: () -> Unit = {
        run {
            // The code typed for the old challenge no longer applies, so it is cleared. tick is
            // set at once so both countdowns redraw without waiting for the next 250 ms refresh.
            // Returning null keeps run from calling onDone. status is set here because run already
            // blanked it.
            client.request("registration_resend", "email" to email, "challenge" to challenge).let { response ->
                challenge = response.getString("challenge")
                code = ""
                tick = SystemClock.elapsedRealtime()
                resendAt = tick + response.optInt("resend_after", 60) * 1000L
                expiresAt = tick + response.optInt("expires_in", 300) * 1000L
                status = response.optString("message", "Check your inbox and spam folder.")
                null
            }
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.Email, null, Modifier.size(48.dp), colors.primary)
        Text("Verify your email", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("Enter the 6-digit verification code sent to", color = colors.onSurfaceVariant, textAlign = TextAlign.Center)
        Text(email, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter { char -> char in '0'..'9' }.take(6); error = "" },
            modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            label = { Text("OTP") }
        )
        // Shows minutes and zero-padded seconds, so 125 s reads "2:05".
        Text(if (expiresSeconds > 0) "Code expires in ${expiresSeconds / 60}:${(expiresSeconds % 60).toString().padStart(2, '0')}" else "Code expired. Request a new code.", color = if (expiresSeconds > 0) colors.onSurfaceVariant else colors.error, style = MaterialTheme.typography.bodySmall)
        if (error.isNotBlank()) Text(error, color = colors.error, textAlign = TextAlign.Center)
        if (status.isNotBlank()) Text(status, color = colors.onSurfaceVariant, textAlign = TextAlign.Center)
        // Needs all six digits and an unexpired code.
        Button(
            onClick = verify, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy && code.length == 6 && expiresSeconds > 0, shape = RoundedCornerShape(14.dp)
        ) { Text("Verify and create account") }
        Text("Didn't receive the code?", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Enabled only once the resend cooldown reaches zero.
        OutlinedButton(onClick = resend, modifier = Modifier.fillMaxWidth(), enabled = !busy && resendSeconds == 0L) {
            Text(if (resendSeconds > 0) "Resend OTP in ${resendSeconds}s" else "Resend OTP")
        }
        TextButton(onClick = onChangeEmail, enabled = !busy) { Text("Change email address") }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text("Your account will be created only after verification. Never share your code.", color = colors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}
