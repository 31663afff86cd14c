/*
 * Sends a stream report for one channel server and publishes the outcome through caller-owned
 * Compose state: success sets duplicate and completed, while failure sets a user-facing error.
 */
package org.tallatia.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

@Suppress("MaxLineLength")
internal suspend fun submitStreamReport(
    service: SubscriptionClient,
    target: StreamReportTarget,
    appVersion: String,
    reason: MutableState<String>,
    note: MutableState<String>,
    duplicate: MutableState<Boolean>,
    completed: MutableState<Boolean>,
    error: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        val response = service.request(
            "stream_report",
            "channel_id" to target.channelId,
            "server_name" to target.serverName,
            "server_position" to target.serverPosition,
            "stream_type" to target.streamType,
            "reason" to reason.value,
            "note" to note.value.trim(),
            "error_code" to target.errorCode,
            "app_version" to appVersion,
        )
        // A missing or false reported flag throws here, so the submit falls through to the generic
        // failure message below.
        check(response.optBoolean("reported"))
        duplicate.value = response.optBoolean("duplicate")
        completed.value = true
    } catch (cause: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being shown as a submit error.
        throw cause
    } catch (cause: Exception) {
        val msg = cause.message.orEmpty()
        // Known server messages are matched by prefix, and a null message becomes empty, so it
        // falls to the generic text.
        error.value = when {
            msg.startsWith("Too many requests") -> "Too many reports. Please try again later."
            msg.startsWith("Do not include") -> "Remove stream URLs, keys or tokens from the report."
            msg.startsWith("This server has changed") -> "Server changed. Reopen this channel and try again."
            else -> "Unable to submit the report. Check your connection and try again."
        }
    } finally {
        // This runs on success, failure and cancellation, so the submit control never stays busy.
        submitting.value = false
    }
}
