/*
 * The startup splash: the rising brand logo over the window background while the catalog warms
 * up (runSplashWarmup); onFinished runs once the warm-up hides the splash.
 */
package org.tallatia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun StartupSplash(
    activity: MainActivity,
    tv: Boolean,
    warmup: StartupCatalogWarmup,
    client: SubscriptionClient,
    startupScope: CoroutineScope,
    onFinished: () -> Unit,
) {
    val showBrandSplash = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        runSplashWarmup(warmup, startupScope, activity, client, showBrandSplash)
        if (!showBrandSplash.value) onFinished()
    }
    SplashSystemBars(activity, tv)
}

@Composable
internal fun RisingLogoSplash() {
    val rise = remember { Animatable(1f) }
    LaunchedEffect(Unit) { rise.animateTo(0f, tween(900)) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.bhoom_brand_logo),
            contentDescription = "BHOOM TV",
            modifier = Modifier.size(120.dp).offset(y = (48 * rise.value).dp).alpha(1f - rise.value * 0.8f)
        )
    }
}
