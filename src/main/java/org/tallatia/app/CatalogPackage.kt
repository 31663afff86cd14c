/*
 * React package that wires the native catalog callbacks into CatalogModule and registers
 * ChannelLogoViewManager. React calls both factory methods for each React context. Every new
 * context therefore gets a fresh module bound to the same five callbacks.
 */
package org.tallatia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

internal class CatalogPackage(
    private val open: (Int, String) -> Unit,
    private val refresh: () -> Unit,
    private val navigate: (String, String, String) -> Unit,
    private val remove: (Int) -> Unit,
    private val renderFailure: () -> Unit,
) : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(CatalogModule(context, open, refresh, navigate, remove, renderFailure))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(ChannelLogoViewManager())
}
