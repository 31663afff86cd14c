/*
 * Moves focus one tile to the right in a lazy grid when the right arrow is pressed, scrolling the
 * grid when the next tile is not yet laid out. tile() gives each tile a focus requester and a key
 * handler that both go through move(). move() first tries to focus the next tile directly; if that
 * fails, it starts one scroll-then-focus coroutine and keeps it in pending. Any other key cancels
 * that job, and right presses made while it runs are consumed without starting another.
 */
package org.tallatia.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvGridRightNavigation(
    private val grid: LazyGridState,
    private val scope: CoroutineScope,
    private val rowMillis: Int = 180,
) {
    /**
     * There is one requester per tile key, created on first use and reused, so a tile and move()
     * share the same instance.
     */
    private val requesters = mutableMapOf<String, FocusRequester>()
    /**
     * At most one scroll job runs at a time; cancel() clears it.
     */
    private var pending: Job? = null

    private fun requester(key: String) = requesters.getOrPut(key) { FocusRequester() }

    /**
     * Any exception from requestFocus counts as a failed focus.
     */
    private fun focus(key: String): Boolean =
        runCatching { requester(key).requestFocus() }.getOrDefault(false)

    /**
     * Only key-down events are handled, and returning true consumes the event.
     */
    fun tile(key: String, next: String?): TvGridTileNavigation = TvGridTileNavigation(requester(key)) { event ->
        if (event.type != KeyEventType.KeyDown) return@TvGridTileNavigation false
        // Any other key drops a pending scroll and lets the event pass on.
        if (event.key != Key.DirectionRight) {
            cancel(); return@TvGridTileNavigation false
        }
        move(key, next)
    }

    fun cancel() { pending?.cancel(); pending = null }

    private fun move(key: String, next: String?): Boolean {
        // A right press during an active scroll is consumed, so jobs never stack.
        if (pending?.isActive == true) return true
        // At the last tile the press is consumed and focus stays put.
        if (next == null) return true
        if (focus(next)) return true

        // Without the current tile in the visible layout there is no row size to scroll by, so the
        // event is not consumed.
        val source = grid.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
            ?: return false
        val startIndex = source.index
        val target = startIndex + 1
        // For example, source index 11 in a 12-item grid gives target 12, which is out of range.
        if (target >= grid.layoutInfo.totalItemsCount) return false

        pending = scope.launch {
            try {
                // A row is the tile height plus the spacing, at least 1 pixel; for example, 200 +
                // 16 scrolls 216 pixels.
                val rowDistance = (source.size.height + grid.layoutInfo.mainAxisItemSpacing)
                    .coerceAtLeast(1)
                grid.animateScrollBy(
                    rowDistance.toFloat(),
                    tween(rowMillis, easing = FastOutSlowInEasing),
                )
                // If the target is still not visible with the expected key, it jumps to the target
                // directly, unless the index has gone or the source tile has scrolled away; either
                // of those ends the job with no focus change.
                if (grid.layoutInfo.visibleItemsInfo.none { it.index == target && it.key == next }) {
                    if (
                        target !in 0 until grid.layoutInfo.totalItemsCount ||
                        grid.layoutInfo.visibleItemsInfo.none { it.key == key }
                    ) return@launch
                    grid.animateScrollToItem(target)
                }
                // It waits up to four frames for the target to be laid out and focused.
                var remaining = 4
                while (remaining-- > 0) {
                    withFrameNanos { }
                    if (grid.layoutInfo.visibleItemsInfo.any { it.index == target && it.key == next } &&
                        focus(next)
                    ) return@launch
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Fall through and restore focus on the original tile.
            }
            // This is reached only after a failure or after four frames without focusing the
            // target.
            if (grid.layoutInfo.visibleItemsInfo.any { it.key == key }) focus(key)
        }
        return true
    }
}
