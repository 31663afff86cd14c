/*
 * Tests the TV grid's right-arrow navigation and `safeCatalogScroll` on a small standalone grid,
 * not on the app. `tiles` builds twelve keyed tiles and wires each one as `nextTvGridTileIndex`
 * and `TvGridRightNavigation` direct. It also stores the grid state and coroutine scope in fields,
 * so the tests can press keys, scroll and then read `firstVisibleItemIndex`. `tiles` must run
 * before anything that touches those fields.
 */
package org.tallatia.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The TV grid's navigation rules: the next tile, the right arrow across rows, the safe scroll. */
@RunWith(RobolectricTestRunner::class)
class TvNavigationRulesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Assigned inside the composition, so it can be read only after `tiles()` has composed.
     */
    private lateinit var grid: LazyGridState
    private lateinit var scope: CoroutineScope

    /** Twelve tiles in three columns, two rows of them in view, wired as the TV grid wires them. */
    private fun tiles() {
        // The activity is built directly; the empty compose rule still finds its content for the
        // node finders and the clock.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            scope = rememberCoroutineScope()
            grid = rememberLazyGridState()
            // Remembered, so one navigation object holds every tile's entry across recompositions.
            val right = remember { TvGridRightNavigation(grid, scope) }
            // A height of 100 dp over 50 dp tiles shows two rows at once: tiles 0 to 5.
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.height(100.dp), grid) {
                items(12, key = { "t-$it" }) { i ->
                    val nav = right.tile("t-$i", nextTvGridTileIndex(i, 12)?.let { "t-$it" })
                    // The requester comes before `focusable` so that it attaches to this tile's
                    // focus target.
                    Box(Modifier.height(50.dp).testTag("t-$i").focusRequester(nav.requester).onKeyEvent { nav.onKey(it) }.focusable())
                }
            }
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun right(from: Int) = rule.onNodeWithTag("t-$from").performKeyInput { pressKey(Key.DirectionRight) }.also { rule.mainClock.advanceTimeBy(1_000) }

    @Test
    fun nextTileIsTheFollowingIndexUpToTheLast() {
        assertEquals(1, nextTvGridTileIndex(0, 3))
        assertEquals(2, nextTvGridTileIndex(1, 3))
        // Null for the last index, an index past the end, a negative index, a single tile and an
        // empty grid.
        listOf(2 to 3, 3 to 3, -1 to 3, 0 to 1, 0 to 0).forEach { (index, count) -> assertNull("$index/$count", nextTvGridTileIndex(index, count)) }
    }

    @Test
    fun rightAtTheRowEndGoesToTheNextRowScrollingWhenItIsNotLaidOut() {
        tiles()
        rule.onNodeWithTag("t-2").requestFocus()
        right(2)
        // Tile 2 ends the first row, and right moves to tile 3 at the start of the next row.
        rule.onNodeWithTag("t-3").assertIsFocused()
        // t-6 starts the third row, below the viewport: the grid scrolls a row and focuses it.
        rule.onNodeWithTag("t-5").requestFocus()
        right(5)
        rule.onNodeWithTag("t-6").assertIsFocused()
        // The scroll brings tile 6 into view, so the second row, starting at tile 3, becomes the
        // first visible one.
        assertEquals(3, grid.firstVisibleItemIndex)
        // At the last tile the press is consumed and focus stays.
        scope.launch { grid.scrollToItem(11) }
        rule.waitForIdle()
        rule.onNodeWithTag("t-11").requestFocus()
        right(11)
        rule.onNodeWithTag("t-11").assertIsFocused()
    }

    @Test
    fun safeScrollGoesToAnIndexTheGridHoldsAndIgnoresOthers() {
        tiles()
        // Both 40 and -1 lie outside 0 to 11, so neither scrolls and the first visible index stays
        // 0.
        scope.launch { grid.safeCatalogScroll(40) }
        scope.launch { grid.safeCatalogScroll(-1) }
        rule.waitForIdle()
        assertEquals(0, grid.firstVisibleItemIndex)
        scope.launch { grid.safeCatalogScroll(4) }
        rule.waitForIdle()
        // Index 4 sits in the row that starts at 3, so that row becomes the first visible one.
        assertEquals(3, grid.firstVisibleItemIndex)
    }
}
