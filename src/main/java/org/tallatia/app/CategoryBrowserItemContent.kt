/*
 * Draws a two-segment switch between language and genre browsing as a lazy grid item. The caller
 * owns languageMode and receives taps through onModeChange, and this code only shows the value it
 * is given. An animated float slides an Orange highlight box behind the selected half, while a
 * weighted Row places the two tappable segments on top of it.
 */
package org.tallatia.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyGridItemScope.CategoryBrowserItemContent(
    languageMode: Boolean,
    landscape: Boolean,
    onModeChange: (Boolean) -> Unit,
) {
                val modeShape = RoundedCornerShape(14.dp)
                // Progress is 0 for languages and 1 for genres, animated over 220 ms, so when the
                // caller flips languageMode the highlight glides between the halves instead of
                // jumping.
                val selectorProgress = animateFloatAsState(
                    targetValue = if (languageMode) 0f else 1f,
                    animationSpec = tween(durationMillis = 220),
                    label = "category indicator",
                )
                // maxWidth here is measured inside the 4 dp padding, so the highlight and the
                // segment Row share one inner width; the highlight Box is emitted first so that
                // the Row draws over it.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(modeShape)
                        .background(tile)
                        .border(1.dp, line, modeShape)
                        .padding(4.dp),
                ) {
                    // With an inner width of 300 dp, each segment is 150 dp, and progress 1 shifts
                    // the highlight by 150 dp onto the Genres half.
                    val segmentWidth = maxWidth / 2
                    // Highlight that slides behind the selected segment.
                    Box(
                        modifier = Modifier
                            .offset(x = segmentWidth * selectorProgress.value)
                            .width(segmentWidth)
                            .height(if (landscape) 36.dp else 40.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(Orange),
                    )
                    // Equal weights split the Row into the same halves as segmentWidth, and the
                    // segment heights repeat the highlight's 36 or 40 dp so the two line up.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Index 0 is Languages, and a segment is selected when languageMode equals
                        // index == 0, so languageMode false selects Genres.
                        listOf("Languages", "Genres").forEachIndexed { index, label ->
                            val selected = languageMode == (index == 0)
                            // The click reports true for the first segment and false for the
                            // second even when that segment is already selected; the selected
                            // semantics let accessibility services announce the current mode.
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(if (landscape) 36.dp else 40.dp)
                                    .clip(RoundedCornerShape(11.dp))
                                    .semantics { this.selected = selected }
                                    .clickable { onModeChange(index == 0) },
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon has no description because the label beside it names
                                // the segment; a selected segment uses a fixed dark tint that
                                // stands out on the highlight.
                                Icon(
                                    imageVector = if (index == 0) Icons.Rounded.Language else Icons.Rounded.GridView,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (selected) Color(0xFF171009) else muted,
                                )
                                Spacer(Modifier.width(7.dp))
                                Text(
                                    label,
                                    color = if (selected) Color(0xFF171009) else ink,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
}
