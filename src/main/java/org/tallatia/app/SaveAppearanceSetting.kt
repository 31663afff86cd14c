/*
 * Saves the current appearance value through saveAppearance, passing along whether the device is a
 * TV.
 */
package org.tallatia.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun saveAppearanceSetting(appearance: MutableState<AppearanceMode>, tv: Boolean, prefs: SharedPreferences) {
    saveAppearance(tv, prefs, appearance.value)
}
