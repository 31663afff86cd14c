/*
 * Scrolls a catalog grid to an index once layout reports enough items, waiting up to three frames
 * and logging, not throwing, when the scroll fails.
 */
package org.tallatia.app

import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

internal suspend fun LazyGridState.safeCatalogScroll(index: Int) {
    if (index < 0) return
    // Give the grid up to three frames to lay out enough items for the target index.
    repeat(3) {
        withFrameNanos {}
        if (index < layoutInfo.totalItemsCount) {
            try {
                // A scroll running past 1200 ms is abandoned quietly, since withTimeoutOrNull
                // returns null instead of throwing.
                withTimeoutOrNull(1_200) { scrollToItem(index) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine still stops.
                throw error
            } catch (_: IndexOutOfBoundsException) {
                Log.w("BhoomStability", "Catalog scroll index expired")
            } catch (_: IllegalArgumentException) {
                Log.w("BhoomStability", "Catalog scroll target changed")
            } catch (_: IllegalStateException) {
                Log.w("BhoomStability", "Catalog grid no longer ready")
            }
            // Only one attempt is made; if no frame shows the index, nothing happens.
            return
        }
    }
}
