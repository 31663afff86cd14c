/*
 * The exit confirmation the catalog asks before Back leaves the app, and its focus step: focus
 * moves to Stay one frame after the dialog opens, ignoring any exception the request throws, so a
 * stray confirm key doesn't close the app.
 */
package org.tallatia.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

private suspend fun requestStayFocus(requester: FocusRequester) {
    // Wait one frame so the requester is attached before focusing.
    withFrameNanos { }
    runCatching { requester.requestFocus() }
}

@Composable
internal fun ExitConfirmation(onStay: () -> Unit, onExit: () -> Unit) {
    val stay = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onStay,
        title = { Text("Exit BHOOM TV?") },
        text = { Text("You can come back to your channels any time.") },
        confirmButton = { TextButton(onExit) { Text("Exit") } },
        dismissButton = {
            // Started in the dialog's own composition, where the requester is attached.
            LaunchedEffect(Unit) { requestStayFocus(stay) }
            TextButton(onStay, Modifier.focusRequester(stay)) { Text("Stay") }
        },
    )
}
