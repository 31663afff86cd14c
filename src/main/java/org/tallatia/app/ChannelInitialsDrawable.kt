/*
 * Draws a channel's initials, centered and scaled to the drawable's bounds. draw sizes the text
 * from the bounds, shrinks it to fit the measured width and font height, then centers the
 * baseline. setAlpha and setColorFilter store state that draw applies each time it runs.
 */
package org.tallatia.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.min

class ChannelInitialsDrawable(channelName: String?) : Drawable() {
    private val initials = channelInitials(channelName)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    private var opacity = 255
    private var filter: ColorFilter? = null

    override fun draw(canvas: Canvas) {
        val boundsWidth = bounds.width().toFloat()
        val boundsHeight = bounds.height().toFloat()
        // Empty bounds draw nothing, which also keeps the text size and the scale divisions away
        // from zero.
        if (boundsWidth <= 0f || boundsHeight <= 0f) return

        val centerX = bounds.exactCenterX()
        val centerY = bounds.exactCenterY()
        paint.colorFilter = filter
        paint.style = Paint.Style.FILL
        paint.color = INITIALS_COLOR
        paint.alpha = opacity
        // The starting size is the smaller of 90% of the width and 82% of the height: 100x40
        // bounds give min(90, 32.8) = 32.8.
        paint.textSize = min(boundsWidth * MAX_INITIALS_WIDTH_RATIO, boundsHeight * MAX_INITIALS_HEIGHT_RATIO)
        val measuredWidth = paint.measureText(initials)
        val metrics = paint.fontMetrics
        val measuredHeight = metrics.bottom - metrics.top
        // Shrink the text so it fits inside the bounds, never enlarge it
        val fittedScale = minOf(
            if (measuredWidth > 0f) boundsWidth * TARGET_WIDTH_RATIO / measuredWidth else 1f,
            if (measuredHeight > 0f) boundsHeight * TARGET_HEIGHT_RATIO / measuredHeight else 1f,
        )
        paint.textSize *= minOf(1f, fittedScale)
        val fittedMetrics = paint.fontMetrics
        // top is negative and bottom is positive, so subtracting their midpoint centers the font's
        // full extent on centerY.
        val baseline = centerY - (fittedMetrics.top + fittedMetrics.bottom) / 2f
        canvas.drawText(initials, centerX, baseline, paint)
    }

    override fun setAlpha(alpha: Int) {
        // Out-of-range alpha is clamped rather than rejected.
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        filter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    override fun getAlpha(): Int = opacity

    private companion object {
        const val INITIALS_COLOR = 0xFFF5F7FA.toInt()
        const val MAX_INITIALS_HEIGHT_RATIO = 0.82f
        const val MAX_INITIALS_WIDTH_RATIO = 0.90f
        const val TARGET_HEIGHT_RATIO = 0.94f
        const val TARGET_WIDTH_RATIO = 0.92f
    }
}
