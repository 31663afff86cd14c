/*
 * Shows the language grid's heading, with the number of languages as its count text.
 */
package org.tallatia.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.BrowseLanguagesTitle(languages: List<String>) {
    TvSectionTitle("Browse languages", languages.size.toString())
}
