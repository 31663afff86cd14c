/*
 * Places an email icon, an 8 dp spacer and the Email OTP caption in a row, with the same layout
 * and spacing as the QR login label.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private object EmailOtpLabel {
    @Composable
    operator fun RowScope.invoke() {
        // With a null contentDescription, the icon is treated as decorative, because the text next
        // to it already names the action for accessibility services.
        Icon(Icons.Rounded.Email, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Continue with Email OTP")
    }
}
