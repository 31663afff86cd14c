/*
 * Application entry point that also acts as Coil's image loader factory. Two lazy values are each
 * computed once, on first use. One detects whether the app runs on a TV. The other rates the
 * hardware from RAM, heap and core counts. newImageLoader reads both, so that only on TVs the
 * image memory cache is sized by the tier's cacheFraction.
 */
package org.tallatia.app

import android.app.ActivityManager
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache

class BhoomApplication : Application(), ImageLoaderFactory {
    /**
     * This is true when the leanback feature is declared or the current UI mode is television. A
     * missing UiModeManager only removes the second check.
     */
    internal val tvDevice: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }

    // Device capability tier, used to size the image memory cache on TVs.
    internal val tvPerformance: TvPerformanceTier by lazy {
        // If the service is missing, the tier gets lowRam false and heapMb 0. MemoryInfo is then
        // never filled, so totalRamMb is 0.
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memory = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memory)
        // totalMem is in bytes and is divided by 1048576, so 2147483648 bytes gives totalRamMb
        // 2048.
        tvPerformanceTier(
            lowRam = activityManager?.isLowRamDevice == true,
            heapMb = activityManager?.memoryClass ?: 0,
            totalRamMb = memory.totalMem / (1024 * 1024),
            cores = Runtime.getRuntime().availableProcessors(),
        )
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .apply {
                // Non-TV devices keep Coil's default memory cache. Reading tvPerformance only
                // happens inside this branch, so phones never compute the tier.
                if (tvDevice) {
                    memoryCache {
                        MemoryCache.Builder(this@BhoomApplication)
                            .maxSizePercent(tvPerformance.cacheFraction)
                            .build()
                    }
                }
            }
            .build()
}
