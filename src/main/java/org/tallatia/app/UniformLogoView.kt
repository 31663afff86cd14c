/*
 * An ImageView that shows a channel logo from a URL, or an initials drawable when there is none.
 * The two setters record input and mark the view dirty only when a value actually changes.
 * applyLogo must be called afterwards and does work only when dirty, cancelling any earlier load
 * before starting a new one.
 */
package org.tallatia.app

import android.content.Context
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils

class UniformLogoView(context: Context) : ImageView(context) {
    private var logoUrl: String? = null
    private var logoName = ""
    private var logoDirty = true

    init {
        scaleType = ScaleType.FIT_CENTER
        isClickable = false
        isFocusable = false
        setBackgroundColor(CHANNEL_LOGO_BACKGROUND.toInt())
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Padding is 4% of width and 6% of height; for example, 200 by 100 px gives 8 px sides and
        // 6 px top and bottom.
        val horizontal = (width * 0.04f).toInt()
        val vertical = (height * 0.06f).toInt()
        setPadding(horizontal, vertical, horizontal, vertical)
    }

    fun updateName(value: String?) {
        val normalized = value.orEmpty()
        if (logoName != normalized) {
            logoName = normalized
            logoDirty = true
        }
    }

    fun updateUrl(value: String?) {
        // A null result here makes applyLogo draw initials instead of loading.
        val normalized = channelLogoUrl(value)
        if (logoUrl != normalized) {
            logoUrl = normalized
            logoDirty = true
        }
    }

    fun applyLogo() {
        if (!logoDirty) return
        // Cleared first so repeated calls with unchanged inputs return early.
        logoDirty = false
        // Cancels any pending request so a late result cannot overwrite the new logo.
        CoilUtils.dispose(this)
        val url = logoUrl
        val name = logoName
        if (url == null) {
            setImageDrawable(ChannelInitialsDrawable(name))
            return
        }
        Coil.imageLoader(context).enqueue(
            ImageRequest.Builder(context)
                .data(url)
                .target(this)
                .apply {
                    normalizeChannelLogo()
                    // Initials show while loading, on failure and when the data resolves to null.
                    placeholder(ChannelInitialsDrawable(name))
                    error(ChannelInitialsDrawable(name))
                    fallback(ChannelInitialsDrawable(name))
                    crossfade(false)
                }
                .build(),
        )
    }
}
