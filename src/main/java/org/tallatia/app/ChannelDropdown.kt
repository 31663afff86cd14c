/*
 * A filter dropdown of the TV grid: a button showing the label and the chosen option, and a menu
 * listing the options (ChannelDropdownOptionContent rows). Picking one closes the menu and hands
 * the option to onSelect.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders one labelled filter control whose menu keeps its own open flag, while the chosen value
 * stays with the caller: selected is only shown, and a pick is reported through onSelect for the
 * caller to store.
 */
@Composable
internal fun ChannelDropdown(
    label: String,
    selected: String,
    options: List<String>,
    modifier: Modifier,
    tv: Boolean,
    onSelect: (String) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    // Only the exact label "Language" gets the language icon. Any other label, including a
    // lowercase "language", shows the category icon, both on the button and in every menu row.
    val image = if (label == "Language") Icons.Rounded.Language else Icons.Rounded.Category
    Box(modifier) {
        OutlinedButton(
            onClick = { open.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).tvAccountFocus(tv, 12),
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) {
            Icon(image, null, Modifier.size(20.dp), tint = Orange)
            // The weighted label takes the width left between the two icons, so a long choice is
            // ellipsized and the arrow stays at the end.
            Text("$label: $selected", Modifier.weight(1f), color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Rounded.ArrowDropDown, null, tint = muted)
        }
        // Tapping outside the menu or pressing Back dismisses it and only clears the flag, leaving
        // the selection unchanged.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Each option is compared with selected by string equality to mark the current row. A
            // pick closes the menu before calling onSelect, even when the same option is picked
            // again.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { ChannelDropdownOptionContent(option == selected, image, option, label)() },
                    onClick = {
                        open.value = false
                        onSelect(option)
                    },
                    contentPadding = PaddingValues(0.dp),
                )
            }
        }
    }
}
