/*
 * Gates the app behind sign-in, showing the auth screen until the client holds a non-blank token
 * or the user picks guest mode, and overlays a TV link success dialog on signed-in sessions.
 */
package org.tallatia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

// Shows the auth screen while no token is stored and the user has not chosen guest mode,
// the content otherwise, and the TV link success dialog.
@Composable
fun LaunchAuthGate(client: SubscriptionClient, enabled: Boolean, content: @Composable () -> Unit) {
    // Saveable, so guest mode survives configuration changes.
    var guestMode by rememberSaveable { mutableStateOf(false) }
    // Clears guest mode once a token appears, so a later sign-out returns to the auth screen
    // instead of guest content.
    LaunchedEffect(client.token) {
        if (client.token.isNotBlank()) guestMode = false
    }
    if (client.token.isNotBlank() || guestMode) {
        content()
    } else {
        LaunchAuthScreen(
            client,
            enabled,
            { guestMode = true },
        )
    }
    // Show a confirmation when the user just linked a TV from their phone,
    // and refresh the account once while it is shown.
    if (client.tvLinkSuccess && client.token.isNotBlank()) {
        // Keyed on Unit, the refresh runs once each time the dialog enters composition.
        LaunchedEffect(Unit) {
            try {
                client.refreshAccount()
            } catch (e: CancellationException) {
                // Rethrown so the coroutine stops when the dialog leaves composition.
                throw e
            } catch (e: Exception) {
                // A failed refresh is ignored; the dialog is still shown.
            }
        }
        TvLinkSuccessDialog(
            { client.dismissTvLinkSuccess() },
        )
    }
}
