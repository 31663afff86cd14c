/*
 * Named display themes; toggle sends LIGHT to MODERN_DARK and every other mode to LIGHT.
 */
package org.tallatia.app

enum class AppearanceMode(val title: String) {
    MODERN_DARK("Dark Mode"),
    LIGHT("Light Mode"),
    AMOLED_BLACK("AMOLED Black"),
    ;

    fun toggle(): AppearanceMode = if (this == LIGHT) MODERN_DARK else LIGHT
}
