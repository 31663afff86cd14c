/*
 * Saves the current appearance value through saveAppearance, passing along whether the device is a
 * TV, and saveAppearance itself, which holds the keys each kind of device uses.
 */
package org.tallatia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun saveAppearanceSetting(appearance: MutableState<AppearanceMode>, tv: Boolean, prefs: SharedPreferences) {
    saveAppearance(tv, prefs, appearance.value)
}

/**
 * A TV keeps its mode under tv_appearance_mode; a phone keeps appearance_mode together with the
 * day_mode flag, which is true only for LIGHT.
 */
internal fun saveAppearance(tv: Boolean, prefs: SharedPreferences, mode: AppearanceMode) {
    if (tv) {
        prefs.edit().putString("tv_appearance_mode", mode.name).apply()
    } else {
        prefs.edit().putString("appearance_mode", mode.name).putBoolean("day_mode", mode == AppearanceMode.LIGHT).apply()
    }
}
