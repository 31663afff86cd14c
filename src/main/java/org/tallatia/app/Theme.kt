/*
 * The app's theme values: the accent colours, the typography, the appearance composition locals
 * the root provides (MainActivityOnCreateContent) and the palette colours the screens read from
 * the current Material colour scheme.
 */
package org.tallatia.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val Orange = Color(0xFFFF7A1A)
val PremiumGold = Color(0xFFE3B341)
val Typography = androidx.compose.material3.Typography()

/** True in the LIGHT appearance (day mode). */
val LightMode = staticCompositionLocalOf { false }
val CurrentAppearance = staticCompositionLocalOf { AppearanceMode.MODERN_DARK }
val ResolvedAppearance = staticCompositionLocalOf { AppearanceMode.MODERN_DARK }
/** Toggles between LIGHT and the dark mode and saves the choice. */
val ChangeTheme = staticCompositionLocalOf<() -> Unit> { {} }
/** Applies and saves one appearance mode (AMOLED_BLACK only on TV). */
val SetAppearance = staticCompositionLocalOf<(AppearanceMode) -> Unit> { {} }

/** The window background behind the splash and the app. */
@Composable
@ReadOnlyComposable
fun BhoomBackgroundBrush(): Brush =
    Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.background))

val ink: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onBackground
val muted: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val line: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outlineVariant
val tile: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceVariant
val panel: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
val channelBoxBorder: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
