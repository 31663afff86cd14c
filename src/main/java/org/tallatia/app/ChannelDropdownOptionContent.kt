/*
 * Renders one dropdown option row: a leading icon, the option text and a trailing selection mark.
 * The chosen flag sets both icons' tint, the text's font weight and which trailing icon appears.
 * label only affects the wording of the "All" option.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChannelDropdownOptionContent(
    private val chosen: Boolean,
    private val image: ImageVector,
    private val option: String,
    private val label: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The leading icon has no content description, so it is decorative. Its tint alone
            // shows the selection: Orange when chosen, muted otherwise.
            Icon(
                imageVector = image,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = if (chosen) Orange else muted
            )
            // The "All" option is shown with the plural form of the dropdown label
            val optionText = if (option == "All") {
                "All " + when (label) {
                    "Language" -> "Languages"
                    "Category" -> "Categories"
                    else -> label
                }
            } else {
                // Any option other than "All" is shown as given. With label "Category", "All"
                // becomes "All Categories", and a label not listed is appended unchanged.
                option
            }
            // Weight 1f makes the text fill the space left between the two icons, which keeps the
            // trailing icon at the end of the row.
            Text(
                text = optionText,
                color = ink,
                fontSize = 14.sp,
                fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f)
            )
            // Only the chosen state gets a content description, so accessibility services announce
            // "Selected" and skip the unchecked circle.
            Icon(
                imageVector = if (chosen) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                contentDescription = if (chosen) "Selected" else null,
                modifier = Modifier.size(20.dp),
                tint = if (chosen) Orange else muted
            )
        }
    }
}
