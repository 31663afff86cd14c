/*
 * Draws the content of a device-access action inside a row: a small logout icon, an 8 dp gap, then
 * a label that depends on whether the device is the current one.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SubscriptionDeviceAccessCardsLabel(
    private val current: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // With a null contentDescription the icon is decorative, and the text label carries the
        // meaning.
        Icon(
            imageVector = Icons.Rounded.Logout, contentDescription = null,
            modifier = Modifier.size(17.dp)
        )
        Spacer(Modifier.width(8.dp))
        // current = true gives "Sign out this device"; any other device gives "Remove device".
        Text(if (current) "Sign out this device" else "Remove device")
    }
}
