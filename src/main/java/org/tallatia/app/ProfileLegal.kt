/*
 * The TV reader of a legal document: Up and Down scroll the text a fixed step (ProfileLegalKeyHandler),
 * a thumb beside it shows the position (ProfileLegalBoxContent), Down at the end moves to Close
 * and Up from Close returns to the text (ProfileLegalReaderKeyHandler).
 */
package org.tallatia.app

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileLegal(policy: Policy, selected: MutableState<String>) {
    val colors = MaterialTheme.colorScheme
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val readerFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(policy.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                Column(
                    Modifier.fillMaxSize()
                        .focusRequester(readerFocus)
                        .onKeyEvent(ProfileLegalKeyHandler(scroll, this@Box, scope, closeFocus, 240))
                        .focusable()
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    policy.blocks.forEach { Text(it.text, fontWeight = if (it.heading) FontWeight.Bold else FontWeight.Normal) }
                }
            }
            val fraction = if (scroll.maxValue > 0) scroll.value.toFloat() / scroll.maxValue else 0f
            BoxWithConstraints(Modifier.width(4.dp).fillMaxHeight()) {
                with(ProfileLegalBoxContent(fraction, colors)) { Content() }
            }
        }
        OutlinedButton(
            onClick = { selected.value = "" },
            modifier = Modifier.focusRequester(closeFocus).onKeyEvent(ProfileLegalReaderKeyHandler(this, readerFocus)).tvAccountFocus(true),
        ) { Text("Close") }
    }
    LaunchedEffect(policy.id) { runCatching { readerFocus.requestFocus() } }
}
