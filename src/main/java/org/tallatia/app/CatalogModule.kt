/*
 * React Native bridge module that JavaScript sees as "BhoomCatalog". Each method hands its
 * arguments to a native callback supplied by CatalogPackage. The callback is posted to the UI
 * thread because bridge calls arrive off the main thread.
 */
package org.tallatia.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

internal class CatalogModule(
    context: ReactApplicationContext,
    private val open: (Int, String) -> Unit,
    private val refresh: () -> Unit,
    private val navigate: (String, String, String) -> Unit,
    private val remove: (Int) -> Unit,
    private val renderFailure: () -> Unit,
) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "BhoomCatalog"

    @ReactMethod
    fun openChannel(id: Int, snapshot: String) {
        UiThreadUtil.runOnUiThread { open(id, snapshot) }
    }

    @ReactMethod
    fun navigate(screen: String, language: String, category: String) {
        // The explicit invoke targets the constructor's function property. A plain navigate(...)
        // call here would resolve to this member method and recurse.
        UiThreadUtil.runOnUiThread { navigate.invoke(screen, language, category) }
    }

    @ReactMethod
    fun removeSaved(id: Int) {
        UiThreadUtil.runOnUiThread { remove(id) }
    }

    @ReactMethod
    fun reportRenderFailure() {
        UiThreadUtil.runOnUiThread { renderFailure() }
    }

    @ReactMethod
    fun refresh() {
        // The explicit invoke is needed for the same reason: refresh() would call this method
        // again instead of the callback.
        UiThreadUtil.runOnUiThread { refresh.invoke() }
    }
}
