/*
 * Clears Coil's memory and disk image caches, toasts the result, and resets the caller's clearing
 * flag in every outcome.
 */
package org.tallatia.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import coil.Coil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.clearImageCache(clearingCache: MutableState<Boolean>) {
    try {
        Coil.imageLoader(this).memoryCache?.clear()
        // Disk clearing touches files, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            Coil.imageLoader(this@clearImageCache).diskCache?.clear()
        }
        Toast.makeText(this, "Image cache cleared. Account and saved channels retained.", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "Unable to clear cache. Try again.", Toast.LENGTH_SHORT).show()
    } finally {
        clearingCache.value = false
    }
}
