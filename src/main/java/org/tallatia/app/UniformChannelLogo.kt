/*
 * A channel logo on the fixed logo background: the catalog's logo URL loaded by Coil and cropped
 * to its visible mark (ChannelLogoNormalization), with the channel's initials
 * (ChannelInitialsPainter) while it loads, when it fails and when the channel has no logo.
 */
package org.tallatia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** modifier sizes and shapes the logo box; logoModifier places the image inside it. */
@Composable
internal fun UniformChannelLogo(
    logo: String,
    channelName: String,
    contentDescription: String?,
    modifier: Modifier,
    logoModifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val initials = remember(channelName) { ChannelInitialsPainter(channelName) }
    val url = channelLogoUrl(logo)
    Box(modifier.background(Color(CHANNEL_LOGO_BACKGROUND)), contentAlignment = Alignment.Center) {
        if (url == null) {
            Image(initials, contentDescription, logoModifier, contentScale = ContentScale.Fit)
        } else {
            val request = remember(url) { ImageRequest.Builder(context).data(url).normalizeChannelLogo().build() }
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                modifier = logoModifier,
                placeholder = initials,
                error = initials,
                fallback = initials,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
