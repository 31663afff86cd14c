/*
 * One tile of the TV browse grids (categories and languages): the name and its channel count on a
 * focusable card that enters the name's channels. Its focus requester and right-arrow handling
 * come from the grid's right-edge navigation; the tile the grid is returning to takes focus back
 * once and reports it.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BrowseTile(
    name: String,
    count: Int,
    centered: Boolean,
    restoreFocusOnLaunch: Boolean,
    onRestoreFocusComplete: () -> Unit,
    navigation: TvGridTileNavigation,
    onActivate: () -> Unit,
) {
    LaunchedEffect(restoreFocusOnLaunch) {
        if (restoreFocusOnLaunch) {
            navigation.requester.requestFocus()
            onRestoreFocusComplete()
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .focusRequester(navigation.requester)
            .onKeyEvent { navigation.onKey(it) }
            .tvAccountFocus(true, 14)
            .clip(RoundedCornerShape(14.dp))
            .background(tile)
            .clickable(onClick = onActivate)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        Text(name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(if (count == 1) "1 channel" else "$count channels", color = muted, fontSize = 12.sp)
    }
}
