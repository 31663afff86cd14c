/*
 * The catalog's premium state as the channel cards read it: LocalCatalogPremiumPending is true
 * while a signed-in account's membership is still being checked, and premiumUnlocked() is true
 * once it is verified premium. PremiumPhone provides both; a locked premium channel shows the
 * gold lock only when neither holds.
 */
package org.tallatia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCatalogPremiumPending = staticCompositionLocalOf { false }
internal val LocalCatalogPremiumUnlocked = staticCompositionLocalOf { false }

@Composable
@ReadOnlyComposable
fun premiumUnlocked(): Boolean = LocalCatalogPremiumUnlocked.current
