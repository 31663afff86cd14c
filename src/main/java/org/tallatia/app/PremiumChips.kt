/*
 * Choice chips for the catalog's filters: PremiumChips (one scrolling row, optionally led by
 * "All"), FilterChipsSection (the language row and the category row over the shared filter
 * states, where null means All) and ChannelCountLabel (the count line above a channel grid).
 */
package org.tallatia.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws horizontally scrolling rows of filter chips for language and category, and the count line
 * above a channel grid. PremiumChips prepends a literal "All" option when includeAll is set and
 * marks the chip whose text equals selected. FilterChipsSection shows a null filter state as "All"
 * and maps a tap on "All" back to null, so the shared MutableState holders it writes receive null
 * for "All" and any other option as is. ChannelCountLabel picks its wording from the tab name.
 */
@Composable
internal fun PremiumChips(selected: String, options: List<String>, includeAll: Boolean, onSelect: (String) -> Unit) {
    // horizontalScroll comes before padding, so the 12 dp inset belongs to the scrolling content
    // and moves with the chips rather than staying a fixed edge.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        (if (includeAll) listOf("All") + options else options).forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(option) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Orange, selectedLabelColor = Color(0xFF171009)),
            )
        }
    }
}

@Composable
internal fun FilterChipsSection(
    languages: List<String>,
    language: MutableState<String?>,
    categories: List<String>,
    category: MutableState<String?>,
) {
    Column {
        // takeIf turns the "All" chip back into null, which PremiumPhone's filter reads as no
        // filter; any other option is stored unchanged.
        PremiumChips(language.value ?: "All", languages, true) { language.value = it.takeIf { it != "All" } }
        PremiumChips(category.value ?: "All", categories, true) { category.value = it.takeIf { it != "All" } }
    }
}

@Composable
internal fun ChannelCountLabel(tab: String, channels: List<Channel>) {
    // Saved and Recent use their own wording with no singular form, e.g. "1 saved"; other tabs say
    // "1 channel" for one and "0 channels" or "5 channels" otherwise.
    val count = channels.size
    Text(
        when (tab) {
            "Saved" -> "$count saved"
            "Recent" -> "$count recently watched"
            else -> if (count == 1) "1 channel" else "$count channels"
        },
        Modifier.padding(horizontal = 4.dp),
        color = muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
