/*
 * Fills the back button's row; the label depends on the current page, and the compact mobile guest
 * layout puts a small close icon and gap before it.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class BackButtonContent(
    private val compactMobileGuest: Boolean,
    private val page: MutableState<String>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (compactMobileGuest) {
            // The icon needs no content description because the text beside it names the action.
            Icon(imageVector = Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        // Only the page value "account" yields "Close"; every other page value yields "Back".
        Text(if (page.value == "account") "Close" else "Back", fontWeight = FontWeight.SemiBold)
    }
}
