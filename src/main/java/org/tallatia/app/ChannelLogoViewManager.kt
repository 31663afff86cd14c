/*
 * A React Native view manager that exposes UniformLogoView as "BhoomChannelLogo". Each prop setter
 * passes its value to the view, and applyLogo runs once per update transaction after all props are
 * set. Dropping a view cancels its Coil request and clears its image.
 */
package org.tallatia.app

import coil.util.CoilUtils
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** Bridges React props to the Android logo view. */
internal class ChannelLogoViewManager : SimpleViewManager<UniformLogoView>() {
    override fun getName(): String = "BhoomChannelLogo"

    override fun createViewInstance(reactContext: ThemedReactContext): UniformLogoView = UniformLogoView(reactContext)

    @ReactProp(name = "logoUri")
    fun setLogoUri(view: UniformLogoView, uri: String?) {
        view.updateUrl(uri)
    }

    @ReactProp(name = "channelName")
    fun setChannelName(view: UniformLogoView, name: String?) {
        view.updateName(name)
    }

    /** Applies the logo once all props of the update have been set. */
    override fun onAfterUpdateTransaction(view: UniformLogoView) {
        super.onAfterUpdateTransaction(view)
        // Running this here, rather than in each setter, means a URI and a name that change in the
        // same update produce a single apply.
        view.applyLogo()
    }

    override fun onDropViewInstance(view: UniformLogoView) {
        // Disposing first stops a pending load from setting an image on a view that has been
        // dropped.
        CoilUtils.dispose(view)
        view.setImageDrawable(null)
        super.onDropViewInstance(view)
    }

    @ReactProp(name = "logoBaseColor")
    @Suppress("UNUSED_PARAMETER")
    fun setLogoBaseColor(view: UniformLogoView, value: String?) {
        // The prop value is ignored, and every view gets the same fixed dark background.
        view.setBackgroundColor(CHANNEL_LOGO_BACKGROUND.toInt())
    }
}
