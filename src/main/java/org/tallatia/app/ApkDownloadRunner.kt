/*
 * Runs fetchApk and reports the result through Compose state. Progress writes are switched to the
 * Main dispatcher. Success stores the file and a ready message, and failure stores the exception
 * text. The finally block clears downloading on every outcome, cancellation included.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runApkDownload(
    context: Context,
    release: Release,
    progress: MutableFloatState,
    ready: MutableState<File?>,
    message: MutableState<String>,
    downloading: MutableState<Boolean>,
) {
    try {
        val file = fetchApk(context, release) { value -> withContext(Dispatchers.Main) { progress.floatValue = value } }
        ready.value = file
        message.value = "Verified APK ready. Select Install update."
    } catch (exception: CancellationException) {
        // Cancellation must reach the coroutine machinery untouched.
        throw exception
    } catch (exception: Exception) {
        // The fallback text is used when the exception carries no message.
        message.value = exception.message ?: "Download failed"
    } finally {
        // Without this, the label would stay on Downloading… after a failure.
        downloading.value = false
    }
}
