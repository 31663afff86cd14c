/*
 * A Coil transformation that crops a decoded logo to the bounds visibleLogoBounds reports. The
 * builder extension sets the square decode size, FIT scaling and software bitmaps together with
 * this transformation.
 */
package org.tallatia.app

import android.graphics.Bitmap
import coil.request.ImageRequest
import coil.size.Scale
import coil.size.Size
import coil.transform.Transformation

/**
 * Crops a logo bitmap to its visible mark.
 */
internal object ChannelLogoNormalization : Transformation {
    /**
     * Coil includes this key in cache keys, so a change in crop output needs a new value.
     */
    override val cacheKey: String = "bhoom-channel-logo-visible-bounds-v1"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val width = input.width
        val height = input.height
        // Images above 1,048,576 pixels (1024×1024) are returned uncropped, which caps the size of
        // the pixel array.
        if (width.toLong() * height.toLong() > 1_048_576L) return input
        val pixels = IntArray(width * height)
        // getPixels needs a software bitmap, which is why the builder turns hardware bitmaps off.
        input.getPixels(pixels, 0, width, 0, 0, width, height)
        val bounds = visibleLogoBounds(pixels, width, height) ?: return input
        return Bitmap.createBitmap(
            input,
            bounds.left,
            bounds.top,
            bounds.right - bounds.left,
            bounds.bottom - bounds.top,
        )
    }
}

/**
 * Requests a bounded square software bitmap with the logo cropped to its visible mark.
 */
internal fun ImageRequest.Builder.normalizeChannelLogo(maxPixels: Int = 512): ImageRequest.Builder =
    size(maxPixels.coerceIn(320, 512), maxPixels.coerceIn(320, 512))
        .scale(Scale.FIT)
        .allowHardware(false)
        .transformations(ChannelLogoNormalization)
