/*
 * Shows language and category dropdowns side by side as one grid item, and each choice is written
 * straight into the caller's filter state. Both option lists start with "All", so a filter can be
 * reset without the caller supplying that entry.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LanguageCategoryFilterRow(
    private val languages: List<String>,
    private val categories: List<String>,
    private val language: MutableState<String>,
    private val category: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Equal weights split the row width evenly between the two dropdowns, with 10 dp between
        // them.
        Row(
            Modifier, Arrangement.spacedBy(10.dp), Alignment.Top
        ) {
            // If languages already contains "All", that option is listed twice.
            ChannelDropdown(
                "Language",
                language.value,
                listOf("All") + languages,
                Modifier.weight(1f),
                true
            ) { language.value = it }
            ChannelDropdown(
                "Category",
                category.value,
                listOf("All") + categories,
                Modifier.weight(1f),
                true
            ) { category.value = it }
        }
    }
}
