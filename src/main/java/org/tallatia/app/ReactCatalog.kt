/*
 * Hosts a React Native catalog inside Compose and wires its events back to the caller. Arguments
 * become a props Bundle, and one ReactRootView is created per composition. A DisposableEffect
 * loads native code, builds a ReactInstanceManager whose CatalogPackage callbacks forward to the
 * latest Compose lambdas, and ties host resume and pause to the activity lifecycle. AndroidView
 * shows or hides the view and pushes a new Bundle only when it changes. Any creation, lifecycle or
 * prop failure ends in onLoadFailed.
 */
package org.tallatia.app

import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.common.LifecycleState
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import kotlinx.coroutines.delay

const val REACT_CATALOG_ENABLED = true

@Composable
fun ReactCatalog(
    json: String,
    light: Boolean,
    refreshing: Boolean,
    modifier: Modifier,
    onOpen: (Int) -> Unit,
    onRefresh: () -> Unit,
    screen: String = "Live",
    initialLanguage: String = "All",
    initialCategory: String = "All",
    onFilters: (String, String, String) -> Unit = { _, _, _ -> },
    onRemoveSaved: (Int) -> Unit = {},
    profileJson: String = "{}",
    returnSnapshot: String = "",
    onSnapshot: (String) -> Unit = {},
    catalogVisible: Boolean = true,
    appearanceMode: String = if (light) "LIGHT" else "MODERN_DARK",
    onLoadFailed: () -> Unit = {},
) {
    // The cast throws if the composition is not hosted by MainActivity.
    val activity = LocalContext.current as MainActivity
    // Long-lived React callbacks read these holders, so they always call the newest lambdas
    // without rebuilding the React instance.
    val latestFailure = rememberUpdatedState(onLoadFailed)
    val latestVisible = rememberUpdatedState(catalogVisible)
    val latestOpen = rememberUpdatedState(onOpen)
    val latestSnapshot = rememberUpdatedState(onSnapshot)
    // Only the snapshot present at first composition is handed to the catalog.
    val initialSnapshot = remember { returnSnapshot }
    val latestRefresh = rememberUpdatedState(onRefresh)
    val latestFilters = rememberUpdatedState(onFilters)
    val latestRemove = rememberUpdatedState(onRemoveSaved)

    // returnSnapshot is not a key, because only initialSnapshot is sent. A change to any key
    // builds a new Bundle instance, for example refreshing going from false to true, and the
    // update block detects that by identity.
    val props = remember(
        json, light, refreshing, screen, initialLanguage, initialCategory,
        profileJson, catalogVisible, appearanceMode
    ) {
        Bundle().apply {
            putBoolean("catalogVisible", catalogVisible)
            putString("returnSnapshot", initialSnapshot)
            putString("profileJson", profileJson)
            putString("catalogJson", json)
            putBoolean("light", light)
            putString("appearanceMode", appearanceMode)
            putBoolean("refreshing", refreshing)
            putString("screen", screen)
            putString("initialLanguage", initialLanguage)
            putString("initialCategory", initialCategory)
        }
    }

    // Both ordinary exceptions and LinkageError, such as a native library that fails to link,
    // become null, so creation is attempted only once.
    val root = remember {
        try {
            ReactRootView(activity)
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null
        }
    }

    // With no root, the failure is reported once after composition and nothing else is composed.
    if (root == null) {
        LaunchedEffect(Unit) { latestFailure.value() }
        return
    }

    DisposableEffect(root) {
        activity.armReactStartup()
        // active gates every callback, so JS events arriving after dispose or a failed start never
        // reach Compose.
        var active = true
        var manager: ReactInstanceManager? = null
        var observer: DefaultLifecycleObserver? = null

        // Tears down the React instance; each step is attempted even if an earlier one fails.
        fun releaseReact() {
            // The observer is removed first so lifecycle events cannot reach an instance that is
            // being destroyed.
            observer?.let { activity.lifecycle.removeObserver(it) }
            observer = null
            manager?.let { instance ->
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    runCatching { instance.onHostPause(activity) }
                }
                runCatching { root.unmountReactApplication() }
                runCatching { instance.onHostDestroy(activity) }
                runCatching { instance.destroy() }
            }
            manager = null
        }

        // SoLoader must run before the builder. manager is assigned before startReactApplication,
        // so releaseReact can tear it down if the start throws.
        try {
            SoLoader.init(activity.application, OpenSourceMergedSoMapping)
            val instance = ReactInstanceManager.builder()
                .setApplication(activity.application)
                .setCurrentActivity(activity)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("rn/index")
                .addPackage(MainReactPackage())
                .addPackage(
                    CatalogPackage(
                        { index, snapshot ->
                            if (active && latestVisible.value) {
                                // The snapshot is delivered before the index, so the receiver
                                // already holds it when it handles the open.
                                latestSnapshot.value(snapshot)
                                latestOpen.value(index)
                            }
                        },
                        {
                            if (active && latestVisible.value) {
                                latestRefresh.value()
                            }
                        },
                        { targetScreen, language, category ->
                            if (active && latestVisible.value) {
                                latestFilters.value(targetScreen, language, category)
                            }
                        },
                        { id ->
                            if (active && latestVisible.value) {
                                latestRemove.value(id)
                            }
                        },
                        {
                            // Failures are gated only on active, not on visibility, so a hidden
                            // catalog still reports them.
                            if (active) {
                                latestFailure.value()
                            }
                        },
                    )
                )
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .build()
            manager = instance
            root.startReactApplication(instance, "BhoomCatalog", props)
            observer = object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    try {
                        instance.onHostResume(activity)
                    } catch (e: Exception) {
                        if (active) latestFailure.value()
                    }
                }

                override fun onPause(owner: LifecycleOwner) {
                    try {
                        instance.onHostPause(activity)
                    } catch (e: Exception) {
                        if (active) latestFailure.value()
                    }
                }
            }
            observer?.let { activity.lifecycle.addObserver(it) }
        } catch (e: Exception) {
            // active is cleared first so no callback fires during teardown. The partly built
            // instance is then released, and the failure is reported.
            active = false
            releaseReact()
            latestFailure.value()
        } catch (e: LinkageError) {
            active = false
            releaseReact()
            latestFailure.value()
        }

        // This runs when root leaves composition or changes, undoing the arm step and releasing
        // the instance.
        onDispose {
            active = false
            activity.disarmReactStartup()
            releaseReact()
        }
    }

    LaunchedEffect(root) {
        // completeReactStartup runs after 8000 ms whatever the load state is. The call is skipped
        // if root leaves composition first.
        delay(8000L)
        activity.completeReactStartup()
    }

    // Props most recently pushed to the root view.
    val appliedProps = remember(root) { arrayOf(props) }

    AndroidView(
        factory = { root },
        modifier = modifier,
        update = { view ->
            view.visibility = if (catalogVisible) View.VISIBLE else View.INVISIBLE
            view.importantForAccessibility = if (catalogVisible) {
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
            if (appliedProps[0] !== props) {
                try {
                    view.setAppProperties(props)
                    appliedProps[0] = props
                } catch (e: Exception) {
                    // appliedProps keeps its old value, so the next update retries the same
                    // Bundle.
                    latestFailure.value()
                }
            }
        }
    )
}
