/*
 * Renders a policy dialog body: a title, a scrollable list of text blocks, an optional TV hint
 * line and a Close button. On TV, focus moves between two targets. The reader column takes D-pad
 * Up and Down to scroll by step pixels, and the Close button sends Up back to the reader. The
 * caller owns the scroll state, the coroutine scope, both focus requesters and the reading flag,
 * which the reader's focus callback writes and the hint text reads. A thin bar at the right edge
 * shows how far the text is scrolled whenever there is anything to scroll.
 */
package org.tallatia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LaunchPolicyDialogContent(
    policy: Policy,
    tv: Boolean,
    colors: ColorScheme,
    close: () -> Unit,
    closeFocus: FocusRequester,
    readerFocus: FocusRequester,
    scroll: ScrollState,
    scope: CoroutineScope,
    step: Int,
    reading: MutableState<Boolean>
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(policy.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        HorizontalDivider()
        // weight(1f) gives the reading area all the height left after the title, hint and button,
        // so the button stays on screen and only the inner column scrolls.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            Column(
                // End padding makes room for the scroll bar on TV.
                Modifier
                    .fillMaxSize()
                    .padding(end = if (tv) 12.dp else 0.dp)
                    .then(
                        if (tv) {
                            // onFocusChanged sits before focusable in the chain, so it sees this
                            // node's own focus and keeps the reading flag true only while the
                            // reader holds focus.
                            Modifier
                                .focusRequester(readerFocus)
                                .onFocusChanged { reading.value = it.isFocused }
                                .onPreviewKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    when (event.key) {
                                        Key.DirectionUp -> {
                                            // Up is always consumed, even at the top, so focus
                                            // never leaves the reader upward.
                                            scope.launch { scroll.animateScrollBy(-step.toFloat()) }
                                            true
                                        }
                                        Key.DirectionDown -> {
                                            // At the bottom, Down hands focus to Close instead of
                                            // scrolling. For example, value 800 with maxValue 800
                                            // moves focus, while value 790 animates another step,
                                            // which the scroll state clamps at 800.
                                            if (scroll.value >= scroll.maxValue) {
                                                closeFocus.requestFocus()
                                            } else {
                                                scope.launch { scroll.animateScrollBy(step.toFloat()) }
                                            }
                                            true
                                        }
                                        else -> false
                                    }
                                }
                                .focusable()
                        } else {
                            Modifier
                        }
                    )
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                policy.blocks.forEach { block ->
                    Text(
                        block.text,
                        style = if (block.heading) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
                        fontWeight = if (block.heading) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            // The bar is drawn only when the content overflows. The upper check skips the
            // unmeasured state, where ScrollState reports maxValue as Int.MAX_VALUE.
            if (tv && scroll.maxValue > 0 && scroll.maxValue < Int.MAX_VALUE) {
                // The bar's fill is the fraction read so far. For example, 300 of 1200 fills a
                // quarter of the track from the top.
                val progress = scroll.value.toFloat() / scroll.maxValue
                BoxWithConstraints(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(4.dp)
                        .background(colors.outlineVariant, RoundedCornerShape(4.dp))
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(progress.coerceIn(0.05f, 1f))
                            .background(colors.primary, RoundedCornerShape(4.dp))
                    )
                }
            }
        }
        if (tv) {
            Text(
                if (reading.value) "\u2191 \u2193 Scroll  \u00b7  Back to close" else "Press \u2191 to read more",
                style = MaterialTheme.typography.labelMedium,
                color = colors.onSurfaceVariant
            )
        }
        OutlinedButton(
            onClick = close,
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (tv) {
                        Modifier
                            .focusRequester(closeFocus)
                            .tvAccountFocus(true, 12)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                    readerFocus.requestFocus()
                                    true
                                } else {
                                    false
                                }
                            }
                    } else {
                        Modifier
                    }
                ),
            shape = if (tv) RoundedCornerShape(12.dp) else RoundedCornerShape(50)
        ) { Text("Close") }
    }
}
