/*
 * Turns a raw premium channel count of unknown type into an Int or null, then picks the display
 * line for it.
 */
package org.tallatia.app

/**
 * Reads the premium lineup size. Only a non-negative whole number that fits an Int is an answer;
 * anything else, null included, parses to "unknown".
 */
fun parsePremiumCount(raw: Any?): Int? = when (raw) {
    is Int -> if (raw >= 0) raw else null
    is Long -> raw.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
    else -> null
}

/**
 * The premium lineup's count line: a neutral phrasing when the size isn't known, a singular
 * phrasing for one channel, plural otherwise.
 */
fun premiumCountLabel(count: Int?): String = when {
    count == null -> "Premium channel lineup"
    // Zero falls through to the plural phrasing, as does any count above one.
    count == 1 -> "Premium channel available"
    else -> "Premium channels available"
}
