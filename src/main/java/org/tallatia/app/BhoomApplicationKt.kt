/*
 * Returns the app's TV performance tier, or STANDARD when the application context is not
 * BhoomApplication.
 */
@file:JvmName("BhoomApplicationKt")

package org.tallatia.app

import android.content.Context

internal fun Context.tvUiPerformance(): TvPerformanceTier =
    (applicationContext as? BhoomApplication)?.tvPerformance ?: TvPerformanceTier.STANDARD

/** True on a TV (leanback feature or television UI mode), as BhoomApplication detects it. */
fun isTv(context: Context): Boolean = (context.applicationContext as? BhoomApplication)?.tvDevice == true
