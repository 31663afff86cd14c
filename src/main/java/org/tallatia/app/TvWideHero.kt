/*
 * The wide hero slider at the top of the TV Home grid: one slide at a time with its banner (or
 * logo), name and description. Left and right change the slide, Down hands on to the grid below
 * (onFirstDown), OK opens the slide. The hero holds the tab's first focus and takes it back once
 * when the grid returns to it.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Shows one slide from a saveable page index and moves it with D-pad keys caught on the focused
 * box, consuming a key only when the page really changes, so at either end focus passes on as
 * usual. The caller owns the restore flag: when it turns true the hero asks for focus and then
 * calls onFocusRestored so the caller can clear it. A click or OK opens the slide currently shown
 * through onSlideClick, and dots below mark the current page. slides must not be empty.
 */
@Composable
internal fun TvWideHero(
    slides: List<Channel>,
    firstFocus: FocusRequester,
    viewportHeight: Dp,
    onFirstDown: () -> Unit,
    restoreFocus: Boolean,
    onFocusRestored: () -> Unit,
    onSlideClick: (Channel) -> Unit,
) {
    // Saved across recreation, so it can outlast a shorter slide list.
    val page = rememberSaveable { mutableIntStateOf(0) }
    // Clamped for display, for example page 5 with three slides shows slide 2; with no slides
    // coerceIn on the empty range 0..-1 throws.
    val slide = slides[page.intValue.coerceIn(slides.indices)]
    // onFocusRestored is called after the request, letting the caller clear the flag and not run
    // this again.
    LaunchedEffect(restoreFocus) {
        if (restoreFocus) {
            firstFocus.requestFocus()
            onFocusRestored()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Half the viewport but at least 160dp: 540dp gives 270dp, 280dp gives 160dp.
        Box(
            Modifier
                .fillMaxWidth()
                .height((viewportHeight * 0.5f).coerceAtLeast(160.dp))
                .focusRequester(firstFocus)
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Only KeyDown reaches here; key-up events are never consumed.
                    when (event.key) {
                        // The last slide lets Right pass, and the first lets Left go on to the tabs.
                        Key.DirectionRight -> (page.intValue < slides.lastIndex).also { if (it) page.intValue++ }
                        Key.DirectionLeft -> (page.intValue > 0).also { if (it) page.intValue-- }
                        // Down is not consumed: focus moves on to the row below as usual.
                        Key.DirectionDown -> { onFirstDown(); false }
                        else -> false
                    }
                }
                .tvAccountFocus(true, 18)
                .clip(RoundedCornerShape(18.dp))
                .background(tile)
                .clickable { onSlideClick(slide) },
        ) {
            // A non-blank banner fills the slide, otherwise the channel logo is shown inside 40dp
            // of padding.
            if (slide.banner.isNotBlank()) {
                AsyncImage(slide.banner, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                UniformChannelLogo(slide.logo, slide.name, null, Modifier.fillMaxSize(), Modifier.fillMaxSize().padding(40.dp))
            }
            // The dark gradient behind the bottom lines keeps the white text readable over any
            // banner.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(slide.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (slide.description.isNotBlank()) {
                    Text(slide.description, color = Color.White.copy(.8f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // The label reads Premium only for a premium slide while locked, yet a premium
                // slide stays gold after unlock.
                Text(if (slide.premium && !premiumUnlocked()) "Premium" else "Watch now", color = if (slide.premium) PremiumGold else Orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Dots show only with more than one slide; the current page's dot is orange.
        if (slides.size > 1) Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            slides.indices.forEach { index ->
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (index == page.intValue) Orange else muted.copy(.4f)))
            }
        }
    }
}
