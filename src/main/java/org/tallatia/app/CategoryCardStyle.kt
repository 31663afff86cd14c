/*
 * Holds a category card's hero and icon strings plus an accent value.
 */
package org.tallatia.app

internal data class CategoryCardStyle(
    val hero: String,
    val icon: String,
    val accent: Long
)
