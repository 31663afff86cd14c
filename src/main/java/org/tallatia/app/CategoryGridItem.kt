/*
 * Draws one clickable category card in a lazy grid, taking the category from items by index. Its
 * colours come from categoryCardStyle: the style's accent is blended into tile for both the fill
 * and the border. Focus switches to a thicker Orange border. A click passes the category and
 * languageMode to choose, and SmartCategoryContent draws the card body.
 */
package org.tallatia.app

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

class CategoryGridItem(
    private val items: List<String>,
    private val languageMode: Boolean,
    private val choose: (String, Boolean) -> Unit,
    private val landscape: Boolean
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val category = items[index]
        val cardShape = RoundedCornerShape(14.dp)
        // Remembered so that the same interaction source, and the press state the indication
        // tracks through it, survives recomposition.
        val src = remember { MutableInteractionSource() }
        // Set by onFocusChanged and read only by the border, so a focus change redraws just the
        // outline.
        val focused = remember { mutableStateOf(false) }
        val style = categoryCardStyle(category, languageMode, LightMode.current)
        val accent = Color(style.accent)
        // Blends 7% of the accent into tile in light mode and 12% in dark mode, so the fill stays
        // close to the base tile colour.
        val bg = lerp(tile, accent, if (LightMode.current) 0.07f else 0.12f)
        // The border uses a stronger blend, 30% or 35%, so the unfocused outline stands out more
        // than the fill.
        val bd = lerp(tile, accent, if (LightMode.current) 0.30f else 0.35f)
        // onFocusChanged sits before clickable, so it observes the focus target that clickable
        // adds. clip comes before background, so the fill follows the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged(CategoryBrowserFocusListener(focused))
                .clip(cardShape)
                .background(bg)
                .border(if (focused.value) 2.dp else 1.dp, if (focused.value) Orange else bd, cardShape)
                .clickable(
                    interactionSource = src,
                    indication = LocalIndication.current,
                    onClick = CategoryBrowserChooseAction(choose, category, languageMode),
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Landscape cards are 64 dp tall and all others are 70 dp, in compact form.
            SmartCategoryContent(
                category,
                languageMode,
                style,
                height = (if (landscape) 64 else 70).dp,
                compact = true
            )
        }
    }
}
