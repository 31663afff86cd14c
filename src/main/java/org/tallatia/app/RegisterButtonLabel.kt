/*
 * Picks the submit button's text from the registering flag and the optional server options object.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable
internal fun RowScope.RegisterButtonLabel(registering: Boolean, options: JSONObject?) {
    Text(
        when {
            // A null options object or a missing key both lead to the OTP label, while registering
            // with registration_required false falls through to "Create Account".
            registering && (options == null || options.optBoolean("registration_required", true)) -> "Send Verification OTP"
            registering -> "Create Account"
            else -> "Login"
        },
        fontWeight = FontWeight.Bold
    )
}
