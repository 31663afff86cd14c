/*
 * Runs fetchApk and reports the result through Compose state. Progress writes are switched to the
 * Main dispatcher. Success stores the file and a ready message, and failure stores the exception
 * text. The finally block clears downloading on every outcome, cancellation included. fetchApk
 * downloads the release's file and checks it against the published SHA-256.
 */
package org.tallatia.app

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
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

/**
 * Streams the release's APK into the cache's updates folder (the folder the install provider
 * shares), hashing it on the way and reporting the share done when the size is known. A file
 * whose SHA-256 differs from the release's hash is deleted and refused.
 */
internal suspend fun fetchApk(context: Context, release: Release, onProgress: suspend (Float) -> Unit): File = withContext(Dispatchers.IO) {
    val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "bhoom-${release.code}.apk")
    val connection = URL(release.url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        check(connection.responseCode in 200..299) { "Download failed (${connection.responseCode})" }
        val total = connection.contentLengthLong
        val digest = MessageDigest.getInstance("SHA-256")
        var done = 0L
        var percent = -1L
        connection.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    done += read
                    // Progress is handed on once per whole percent.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = done * 100 / total
                        onProgress(done.toFloat() / total)
                    }
                }
            }
        }
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hash.equals(release.hash.trim(), ignoreCase = true)) {
            file.delete()
            throw IllegalStateException("The download does not match the published update and was deleted.")
        }
        file
    } finally {
        connection.disconnect()
    }
}
