/*
 * Draws a search row made of a text entry bound to the shared query state and, only while the
 * query is non-empty, a clear button. The entry carries the shared focus requester, which the
 * clear button uses to pull focus back to the entry before it empties the query. Both controls
 * read and write the same MutableState, so typing or clearing recomposes the row.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class SearchEntryItem(
    private val searchEntryFocus: FocusRequester,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
    // With weight(1f) the entry takes all the width the clear button and the 8 dp gap leave over.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TvTextEntry(
            value = query.value,
            onValueChange = { query.value = it },
            label = "Search channel",
            modifier = Modifier
                .weight(1f)
                .focusRequester(searchEntryFocus)
        )
        // An empty query hides the button, so clearing removes the very control that was clicked.
        if (query.value.isNotEmpty()) {
            OutlinedButton(
                onClick = {
                    // Keep focus on the entry field once the clear button disappears
                    runCatching { searchEntryFocus.requestFocus() }
                    query.value = ""
                },
                modifier = Modifier.heightIn(min = 52.dp).tvAccountFocus(true, 14),
            ) { Text("Clear") }
        }
    }
    }
}
