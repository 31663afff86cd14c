/*
 * Builds the activity's root Compose content: it checks the cached subscription at startup, themes
 * the UI from a stored appearance mode, and then shows either a startup splash or the TV or phone
 * app. At first composition, a subscription check either clears the session and shows a toast, or
 * warms the startup catalog once. The catalog warms only on a fresh process start, and only when
 * the check passes. The appearance mode is read from SharedPreferences and written back through an
 * effect and two theme callbacks, all using the same keys. The flag isFreshProcessStart is shared
 * by the verify coroutine, the system-bar SideEffect and the splash, so clearing it when the
 * splash finishes changes all three.
 */
package org.tallatia.app

import android.content.SharedPreferences
import android.os.Bundle
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as a composable lambda, so the activity can pass an instance straight to its
 * content-setting call; the constructor arguments are captured for every composition.
 */
internal class MainActivityOnCreateContent(
    private val savedInstanceState: Bundle?,
    private val activity: MainActivity,
    private val prefs: SharedPreferences
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // True until the startup splash has finished; the system bars stay black meanwhile.
        val isFreshProcessStart = rememberSaveable { mutableStateOf(savedInstanceState == null) }
        // Remembered so the same client instance backs every effect and callback below; the two
        // periodic effects are keyed on it and restart only if the composition itself is
        // recreated.
        val subscriptionClient = remember { SubscriptionClient(activity) }
        // Evaluated once per composition, so the TV and phone branches below never switch while
        // this content is alive.
        val isTvClient = remember { isTv(activity) }
        val startupCatalogWarmup = remember { StartupCatalogWarmup() }
        val coroutineScope = rememberCoroutineScope()

        // Keyed on Unit, so this runs once when the content first enters composition, not on
        // recomposition.
        LaunchedEffect(Unit) {
            val sessionAtStart = subscriptionClient.token
            val verifyJob = coroutineScope.async { runCatching { subscriptionClient.currentAccount() != null }.getOrDefault(false) }
            // The await runs in the composition scope rather than in the effect itself, so the
            // follow-up work still belongs to this composition's lifetime.
            coroutineScope.launch {
                val isValid = verifyJob.await()
                // A failed check reports a disconnection only when it ended a stored session
                // (refreshAccount clears the token on a revocation reply), so a device that was
                // never signed in, or only offline, gets no toast; the early return also skips
                // the catalog warmup.
                if (!isValid && sessionAtStart.isNotBlank() && subscriptionClient.token.isBlank()) {
                    // Clearing auth and showing a Toast both run on the main thread, immediately
                    // if the await already resumed there.
                    withContext(Dispatchers.Main.immediate) {
                        subscriptionClient.saveToken("")
                        android.widget.Toast.makeText(
                            activity,
                            "This account was disconnected or logged in on another device.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                    return@launch
                }
                // Warmup needs all three conditions: a valid subscription, a process start with no
                // saved state, and a still-live scope; a rotation restores the saved flag as
                // false, so it does not warm the catalog again.
                if (isValid && isFreshProcessStart.value && coroutineScope.isActive) {
                    startupCatalogWarmup.start(coroutineScope, activity, subscriptionClient)
                }
            }
        }
        // Restarts whenever the token changes, so a warmup prepared for another session is dropped
        // instead of being claimed by the new one.
        LaunchedEffect(subscriptionClient.token) { invalidateWarmupIfSessionChanged(startupCatalogWarmup, subscriptionClient) }
        // Re-verifies every 60 * 60 * 1000 = 3,600,000 ms, one hour; the returned result is not
        // awaited here, unlike the startup check.
        LaunchedEffect(subscriptionClient) {
            while (isActive) {
                delay(60 * 60 * 1000L)
                if (subscriptionClient.token.isNotBlank()) {
                    runCatching { subscriptionClient.refreshAccount() }
                }
            }
        }
        // Same loop on a 24 * 60 * 60 * 1000 = 86,400,000 ms, one-day period, running alongside
        // the hourly loop.
        LaunchedEffect(subscriptionClient) {
            while (isActive) {
                delay(24 * 60 * 60 * 1000L)
                if (subscriptionClient.token.isNotBlank()) {
                    runCatching { subscriptionClient.refreshAccount() }
                }
            }
        }
        // TV clients keep their own preference key; phones pass both the stored mode name and the
        // day_mode boolean to readAppearanceMode.
        val appearanceMode = remember {
            mutableStateOf(
                if (isTvClient) {
                    readTvAppearanceMode(prefs.getString("tv_appearance_mode", null))
                } else {
                    readAppearanceMode(
                        prefs.getString("appearance_mode", null),
                        prefs.getBoolean("day_mode", false)
                    )
                }
            )
        }
        val resolvedAppearance = appearanceMode.value
        // On a phone, AMOLED_BLACK is demoted to MODERN_DARK before saving. For example, if
        // AMOLED_BLACK was stored, this run sets MODERN_DARK, saves MODERN_DARK, and, because the key changed, runs again
        // and saves MODERN_DARK once more.
        LaunchedEffect(resolvedAppearance) {
            if (!isTvClient && appearanceMode.value == AppearanceMode.AMOLED_BLACK) {
                appearanceMode.value = AppearanceMode.MODERN_DARK
            }
            saveAppearanceSetting(appearanceMode, isTvClient, prefs)
        }
        // Only LIGHT counts as day mode; every other mode, AMOLED_BLACK included, takes the dark
        // scheme.
        val isDayMode = resolvedAppearance == AppearanceMode.LIGHT
        val palette = appearancePalette(resolvedAppearance)
        // Both schemes take background, surface, text, border, card and muted colours from the
        // palette. The accent colours are fixed, and in the dark scheme the outline is a flatter
        // grey for AMOLED_BLACK.
        val colors = if (isDayMode) {
            lightColorScheme(
                primary = Color(0xFFC34B00),
                background = Color(palette.background),
                surface = Color(palette.surface),
                onBackground = Color(palette.text),
                outlineVariant = Color(palette.border),
                surfaceVariant = Color(palette.card),
                onSurfaceVariant = Color(palette.muted),
                onPrimary = Color.White,
                secondaryContainer = Color(0xFFFFE5D4),
                onSecondaryContainer = Color(0xFF713000),
                onSurface = Color(palette.text),
                secondary = Color(0xFFC34B00)
            )
        } else {
            darkColorScheme(
                primary = Orange,
                background = Color(palette.background),
                surface = Color(palette.surface),
                onBackground = Color(palette.text),
                outlineVariant = Color(palette.border),
                surfaceVariant = Color(palette.card),
                onSurfaceVariant = Color(palette.muted),
                onPrimary = Color.Black,
                outline = if (resolvedAppearance == AppearanceMode.AMOLED_BLACK) Color(0xFF5A5A5A) else Color(0xFF697582),
                onSecondaryContainer = Color(0xFFFFAD75),
                onSurface = Color(palette.text),
                secondaryContainer = Color(0xFF38251A),
                secondary = Orange,
                surfaceContainer = Color(palette.surface),
                surfaceContainerHigh = Color(palette.card),
                surfaceContainerHighest = Color(palette.card),
                surfaceContainerLow = Color(palette.surface),
                surfaceContainerLowest = Color(palette.background)
            )
        }
        // Runs after every successful composition. While the splash shows, both bars are black
        // with light icons; afterwards, they take the palette background, with dark icons only in
        // day mode.
        SideEffect {
            val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            insets.isAppearanceLightStatusBars = isDayMode && !isFreshProcessStart.value
            insets.isAppearanceLightNavigationBars = isDayMode && !isFreshProcessStart.value
            activity.window.statusBarColor = if (isFreshProcessStart.value) android.graphics.Color.BLACK else palette.background.toInt()
            // The navigation bar copies the status bar colour just assigned, so the two always
            // match.
            activity.window.navigationBarColor = activity.window.statusBarColor
        }
        CompositionLocalProvider(
            LightMode provides isDayMode,
            LocalSubscription provides subscriptionClient,
            CurrentAppearance provides appearanceMode.value,
            ResolvedAppearance provides resolvedAppearance,
            ChangeTheme provides {
                // Toggles and persists straight away rather than waiting for the appearance
                // effect, using the same keys as that effect.
                appearanceMode.value = appearanceMode.value.toggle()
                saveAppearance(isTvClient, prefs, appearanceMode.value)
            },
            SetAppearance provides { mode: AppearanceMode ->
                if (isTvClient || mode != AppearanceMode.AMOLED_BLACK) {
                    // This callback is inside a check that drops AMOLED_BLACK on phones, so a
                    // phone can never select it here; TV accepts every mode.
                    appearanceMode.value = mode
                    saveAppearance(isTvClient, prefs, mode)
                }
            }
        ) {
            MaterialTheme(colorScheme = colors, typography = Typography) {

                // The brush background fills the whole window behind both the splash and the app;
                // text drawn on it takes the palette's text colour.
                CompositionLocalProvider(LocalContentColor provides colors.onBackground) {
                Box(modifier = Modifier.fillMaxSize().background(BhoomBackgroundBrush())) {
                    if (isFreshProcessStart.value) {
                        // Clearing the flag swaps the splash for the app with a 240 ms fade-in and
                        // 180 ms fade-out, and makes the next SideEffect apply the palette colours
                        // to the bars. Both the TV and the phone app sit behind the sign-in gate.
                        StartupSplash(
                            activity, isTvClient, startupCatalogWarmup, subscriptionClient, coroutineScope,
                            onFinished = { isFreshProcessStart.value = false }
                        )
                    } else AnimatedContent(
                        targetState = isTvClient,
                        transitionSpec = { fadeIn(tween(240)) togetherWith fadeOut(tween(180)) },
                        label = "bhoom_root"
                    ) { useTv ->
                        LaunchAuthGate(subscriptionClient, useTv) {
                            BhoomApp(activity, prefs, subscriptionClient, startupCatalogWarmup, useTv)
                        }
                    }
                }
                }
            }
        }
    }
}
