/*
 * Lays out a QR-code icon, an 8 dp gap and the QR login caption side by side as the body of a Row,
 * which keeps the three elements on one line.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private object QrLoginLabel {
    @Composable
    operator fun RowScope.invoke() {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the text. The 18 dp size replaces Icon's default 24 dp.
        Icon(Icons.Rounded.QrCode, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Login via QR code")
    }
}
