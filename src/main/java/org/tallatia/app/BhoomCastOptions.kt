/*
 * Supplies Cast framework options so that sessions launch the default media receiver. No
 * additional session providers are offered.
 */
package org.tallatia.app

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class BhoomCastOptions : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            // Google's Default Media Receiver.
            .setReceiverApplicationId("CC1AD845")
            .build()

    /**
     * Returning null means only the Cast session provider is used.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
