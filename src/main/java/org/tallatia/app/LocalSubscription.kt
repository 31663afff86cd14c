/*
 * The app's one SubscriptionClient, provided by the root (MainActivityOnCreateContent) to the
 * screens and dialogs that read it from composition: the profile and the stream report dialog.
 */
package org.tallatia.app

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalSubscription = staticCompositionLocalOf<SubscriptionClient> { error("No SubscriptionClient provided") }
