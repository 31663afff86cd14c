/*
 * Renders one channel row in a lazy list, showing a logo, a title box with playback state, a
 * report button and a favourite toggle. The playback flags come from shared MutableState values
 * read during composition, so the row redraws when playing, buffering, wantsPlay or errorText
 * change. The tv flag switches every part between larger TV sizes and compact phone sizes.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ChannelRowItem(
    tv: Boolean,
    channel: Channel,
    activeSource: StreamSource,
    favourite: Boolean,
    toggle: () -> Unit,
    playing: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    wantsPlay: MutableState<Boolean>,
    errorText: MutableState<String?>,
    reportIssue: (Channel, StreamSource) -> Unit,
    showControls: () -> Unit,
) {
    // Clip comes before background and border so both follow the 12dp rounded shape. The bottom
    // padding sits outside the clip, leaving a 4dp gap between phone rows and none on TV.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (tv) 0.dp else 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The logo box is 56 by 44 dp on TV and 48 by 38 dp on phones. The inner 4dp padding keeps
        // the logo clear of the clipped corners.
        UniformChannelLogo(
            logo = channel.logo,
            channelName = channel.name,
            contentDescription = channel.name,
            modifier = Modifier
                .size(if (tv) 56.dp else 48.dp, if (tv) 44.dp else 38.dp)
                .clip(RoundedCornerShape(8.dp)),
            logoModifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
        )
        // Weight 1 gives the title all width left after the fixed logo and buttons. hasError is
        // true for any non-null error text, even an empty one.
        PlayingTitleBox(
            name = channel.name,
            playing = playing.value,
            buffering = buffering.value,
            wantsPlay = wantsPlay.value,
            hasError = errorText.value != null,
            modifier = Modifier.weight(1.0f),
            compact = !tv,
        )
        // The report callback gets the channel together with the currently active source, then
        // controls are shown again.
        ReportIssueButton(
            compact = !tv,
            onReport = {
                reportIssue(channel, activeSource)
                showControls()
            },
        )
        FavouriteButton(
            favourite = favourite,
            compact = !tv,
            onClick = toggle,
        )
    }
}
