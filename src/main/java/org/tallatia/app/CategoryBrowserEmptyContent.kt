/*
 * Shows a padded, muted message as a grid item when there are no entries, naming languages or
 * genres by languageMode; for example, false gives "No genres available".
 */
package org.tallatia.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.CategoryBrowserEmptyContent(
    languageMode: Boolean,
) {
                Text(
                    "No ${if (languageMode) "languages" else "genres"} available",
                    modifier = Modifier.padding(12.dp),
                    color = muted,
                )
}
