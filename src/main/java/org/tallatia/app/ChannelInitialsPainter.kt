/*
 * A Compose Painter that hands drawing to a ChannelInitialsDrawable, sizing it to the current draw
 * area on every frame. With no intrinsic size, the layout sets its dimensions.
 */
package org.tallatia.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Paints the channel-initials artwork into the available draw area.
 */
internal class ChannelInitialsPainter(channelName: String?) : Painter() {
    private val artwork = ChannelInitialsDrawable(channelName)

    override val intrinsicSize: Size = Size.Unspecified

    override fun DrawScope.onDraw() {
        val canvas = drawContext.canvas
        // Bounds are reset on every draw because the size can change between frames, and
        // fractional pixels are truncated.
        artwork.setBounds(0, 0, size.width.toInt(), size.height.toInt())
        artwork.draw(canvas.nativeCanvas)
    }
}
