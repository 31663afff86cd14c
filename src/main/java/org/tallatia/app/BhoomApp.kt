/*
 * The app root behind the sign-in gate (MainActivityOnCreateContent): it holds the catalog and
 * playback state shared by the phone and the TV layouts.
 */
package org.tallatia.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composable

@Composable
internal fun BhoomApp(
    activity: MainActivity,
    prefs: SharedPreferences,
    subscription: SubscriptionClient,
    warmup: StartupCatalogWarmup,
    tv: Boolean,
) {
}
