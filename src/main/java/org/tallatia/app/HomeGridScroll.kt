/*
 * Suspends while safeCatalogScroll moves the home grid to index 0.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollHomeGrid(tvHomeGridState: LazyGridState) {
    tvHomeGridState.safeCatalogScroll(0)
}
