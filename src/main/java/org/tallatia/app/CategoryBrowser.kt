/*
 * The Category page: the Languages/Genres switch over a grid of one card per language or genre in
 * the catalog (CategoryGridItem), and the card body (SmartCategoryContent) with the style's badge
 * or icon in its accent colour. Picking a card passes its name and mode to onChoose.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BusinessCenter
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.LocalFlorist
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the Category page as a lazy grid. Its first row spans every column and holds the
 * Languages/Genres switch. One card per name in the current mode follows, and when there are no
 * names a full-width note takes the cards' place. The mode itself lives with the caller: the
 * switch reports changes through onSetMode, and languageMode decides both which names are listed
 * and how CategoryGridItem draws each card.
 */
@Composable
internal fun CategoryBrowser(
    channels: List<Channel>,
    languageMode: Boolean,
    onSetMode: (Boolean) -> Unit,
    gridState: LazyGridState,
    modifier: Modifier,
    onChoose: (name: String, isLanguage: Boolean) -> Unit,
) {
    // Landscape gives four columns and portrait two, and the same flag is passed to the switch and
    // to each card.
    val landscape = LocalConfiguration.current.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    // The name list is recomputed only when the channel list or the mode changes, not on every
    // recomposition.
    val names = remember(channels, languageMode) {
        if (languageMode) channels.languages() else channels.categories()
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (landscape) 4 else 2),
        modifier = modifier,
        state = gridState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed key "mode" keeps the switch as its own item, and its maxLineSpan span makes it
        // fill the whole row whatever the column count.
        item(key = "mode", span = { GridItemSpan(maxLineSpan) }) { CategoryBrowserItemContent(languageMode, landscape, onSetMode) }
        // Cards are addressed by their index into names. CategoryGridItem builds the content for a
        // given index and is invoked with the item scope and that index.
        items(
            count = names.size,
            key = ItemKeyGetter({ "card-$it" }, names),
            contentType = ItemContentTypeGetter(CategoryBrowserItemsDefault, names),
        ) { CategoryGridItem(names, languageMode, onChoose, landscape)(this, it) }
        // When names is empty, the switch stays and a full-width note replaces the cards.
        if (names.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { CategoryBrowserEmptyContent(languageMode) }
    }
}

/**
 * Compact shrinks the badge from 46 to 38 dp, the side padding from 14 to 10 dp and the name from
 * 16 to 14 sp. The row's height is taken as given.
 */
@Composable
internal fun SmartCategoryContent(name: String, language: Boolean, style: CategoryCardStyle, height: Dp, compact: Boolean) {
    val accent = Color(style.accent)
    Row(
        Modifier.fillMaxWidth().height(height).padding(horizontal = if (compact) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a circle filled with the accent at 18% opacity, and the glyph inside is
        // drawn in the full accent.
        Box(Modifier.size(if (compact) 38.dp else 46.dp).clip(CircleShape).background(accent.copy(alpha = .18f)), contentAlignment = Alignment.Center) {
            // A language shows its name in its own script when the table has one.
            if (language && style.hero.isNotBlank()) {
                // A hero longer than four characters drops from 12 to 9 sp, so a five-character
                // hero is drawn at 9 sp and one of four characters at 12 sp.
                Text(style.hero, color = accent, fontSize = if (style.hero.length > 4) 9.sp else 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            } else {
                // Genres, and languages whose style has a blank hero, fall back to the icon that
                // categoryIcon maps from the style's icon name. Any unknown name gets GridView.
                Icon(categoryIcon(style.icon), null, Modifier.size(20.dp), tint = accent)
            }
        }
        // The name may wrap to two lines before it is cut with an ellipsis.
        Text(
            name,
            Modifier.padding(start = 10.dp),
            color = ink,
            fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The icon names categoryCardStyle gives. */
private fun categoryIcon(name: String) = when (name) {
    "globe" -> Icons.Rounded.Public
    "bulb" -> Icons.Rounded.Lightbulb
    "tv" -> Icons.Rounded.Tv
    "film" -> Icons.Rounded.Movie
    "trophy" -> Icons.Rounded.EmojiEvents
    "music" -> Icons.Rounded.MusicNote
    "news" -> Icons.Rounded.Newspaper
    "kids" -> Icons.Rounded.ChildCare
    "flower" -> Icons.Rounded.LocalFlorist
    "heart" -> Icons.Rounded.Favorite
    "food" -> Icons.Rounded.Restaurant
    "travel" -> Icons.Rounded.Flight
    "business" -> Icons.Rounded.BusinessCenter
    "shopping" -> Icons.Rounded.ShoppingBag
    else -> Icons.Rounded.GridView
}
