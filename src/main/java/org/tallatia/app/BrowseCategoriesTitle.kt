/*
 * Shows the category grid's heading, with the number of categories as its count text.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.BrowseCategoriesTitle(categories: List<String>) {
    TvSectionTitle("Browse categories", categories.size.toString())
}
