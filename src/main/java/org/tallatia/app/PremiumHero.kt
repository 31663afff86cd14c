/*
 * The Home hero carousel: one page per home slide with its banner (or logo), name and
 * description, and a button that opens the slide ("Get Premium" on a locked premium slide). The
 * dots under it jump to a page.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Shows the home slides as a swipeable 16:8 pager, one page per slide, with page dots beneath when
 * there is more than one slide. Each page draws the banner image when the slide has one and the
 * logo otherwise, then overlays the name, an optional description and a pill button that calls
 * onOpen with that slide. The pill is gold for premium slides, and PremiumHeroLabel is told
 * whether the slide is premium and still locked. Tapping a dot runs scrollHeroToPage inside a
 * coroutine from the composition's scope, and pager.currentPage decides which dot is highlighted.
 */
@Composable
internal fun PremiumHero(slides: List<Channel>, onOpen: (Channel) -> Unit) {
    // The page count is read from slides.size through the lambda, so the pager follows the current
    // list; an empty list gives zero pages and the dot row is skipped.
    val pager = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalPager(pager, Modifier.fillMaxWidth().aspectRatio(16f / 8f).clip(RoundedCornerShape(18.dp)), pageSpacing = 8.dp) { page ->
            val slide = slides[page]
            Box(Modifier.fillMaxSize().background(tile)) {
                if (slide.banner.isNotBlank()) {
                    // Crop fills the whole 16:8 area, trimming the banner's edges rather than
                    // leaving bars.
                    AsyncImage(slide.banner, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    UniformChannelLogo(slide.logo, slide.name, null, Modifier.fillMaxSize(), Modifier.fillMaxSize().padding(32.dp))
                }
                // The transparent-to-dark gradient sits behind the text so the white name and
                // description stay readable over a bright banner.
                Column(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(slide.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (slide.description.isNotBlank()) Text(slide.description, color = Color.White.copy(.8f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The pill colour depends only on slide.premium, while the label argument is
                    // true only when the slide is premium and premiumUnlocked() is false, so an
                    // unlocked premium slide keeps its gold pill with the other label.
                    Box(Modifier.clip(RoundedCornerShape(50)).background(if (slide.premium) PremiumGold else Orange).clickable { onOpen(slide) }) {
                        PremiumHeroLabel(slide.premium && !premiumUnlocked())
                    }
                }
            }
        }
        // Each dot launches scrollHeroToPage in scope, which belongs to this composition, so a
        // scroll still running is cancelled when the hero leaves the screen.
        if (slides.size > 1) Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            slides.indices.forEach { page ->
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(if (page == pager.currentPage) Orange else muted.copy(.4f))
                        .clickable { scope.launch { scrollHeroToPage(pager, page) } }
                )
            }
        }
    }
}
