/*
 * Returns the app's TV performance tier, or STANDARD when the application context is not
 * BhoomApplication.
 */
@file:JvmName("BhoomApplicationKt")

package org.tallatia.app

import android.content.Context

fun Context.tvUiPerformance(): TvPerformanceTier =
    (applicationContext as? BhoomApplication)?.tvPerformance ?: TvPerformanceTier.STANDARD
