/*
 * The policy dialog of the sign-in screen: the shipped document for the page ("privacy" or
 * "terms") in LaunchPolicyDialogContent, with the reader focused first on TV.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
internal fun LaunchPolicyDialog(page: String, tv: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val policy = remember(page) { loadPolicy(context, page) }
    val readerFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    val reading = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(0.92f).fillMaxHeight(0.86f),
            shape = RoundedCornerShape(20.dp),
        ) {
            LaunchPolicyDialogContent(policy, tv, MaterialTheme.colorScheme, onDismiss, closeFocus, readerFocus, scroll, scope, 240, reading)
        }
    }
    if (tv) LaunchedEffect(page) { requestReaderFocus(readerFocus) }
}
