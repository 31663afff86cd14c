/*
 * Scans packed ARGB pixels to decide whether the whole outer edge is near-white. It then finds the
 * box of pixels that are not fully transparent and, when that frame exists, not near-white. The
 * box is widened by a 2-pixel margin and clamped to the image. A null result means no crop is
 * needed.
 */
package org.tallatia.app

/**
 * Finds the opaque logo mark inside a logo, excluding transparent
 * margins and a near-white border around the whole image.
 */
internal fun visibleLogoBounds(pixels: IntArray, width: Int, height: Int): LogoBounds? {
    // Images smaller than 3×3, or arrays whose length isn't width × height, give null. Widening to
    // Long keeps that product from overflowing.
    if (width < 3 || height < 3 || pixels.size.toLong() != width.toLong() * height.toLong()) return null

    val bottomStart = (height - 1) * width
    val hasWhiteFrame = intArrayOf(
        pixels[0],
        pixels[width - 1],
        pixels[bottomStart],
        pixels.last(),
    ).all(::nearWhite) &&
        (0 until width).all { x -> nearWhite(pixels[x]) && nearWhite(pixels[x + bottomStart]) } &&
        (0 until height).all { y ->
            val row = y * width
            nearWhite(pixels[row]) && nearWhite(pixels[row + width - 1])
        }

    var left = width
    var top = height
    var right = -1
    var bottom = -1
    for (y in 0 until height) {
        val row = y * width
        for (x in 0 until width) {
            val pixel = pixels[row + x]
            // Without a white frame, near-white pixels count as part of the mark.
            if (pixel.alpha <= 0 || (hasWhiteFrame && nearWhite(pixel))) continue
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
    }
    // A mark less than 3 pixels wide or tall, or no mark at all (right stays -1), gives null.
    if (right - left < 2 || bottom - top < 2) return null

    val margin = 2
    val bounds = LogoBounds(
        left = (left - margin).coerceAtLeast(0),
        top = (top - margin).coerceAtLeast(0),
        right = (right + margin + 1).coerceAtMost(width),
        bottom = (bottom + margin + 1).coerceAtMost(height),
    )
    // In a 100×100 image with the mark spanning x 1..98, left becomes max(-1,0)=0 and right
    // becomes min(101,100)=100. If all sides clamp like this, the crop equals the image and null
    // is returned.
    return if (bounds == LogoBounds(0, 0, width, height)) null else bounds
}

private fun nearWhite(pixel: Int): Boolean =
    pixel.alpha >= 250 && pixel.red >= 248 && pixel.green >= 248 && pixel.blue >= 248

/**
 * ushr keeps alpha in 0..255, so it is never negative.
 */
private val Int.alpha: Int get() = this ushr 24
private val Int.red: Int get() = this ushr 16 and 0xff
private val Int.green: Int get() = this ushr 8 and 0xff
private val Int.blue: Int get() = this and 0xff
