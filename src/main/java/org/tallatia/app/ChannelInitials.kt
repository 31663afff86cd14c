/*
 * Derives a one- or two-character placeholder label from a channel name and cleans raw logo URL
 * strings. Words come from the regex, generic tokens such as HD or TV are dropped unless nothing
 * else is left, and each kept word gives its first user-perceived character.
 */
package org.tallatia.app

import java.text.BreakIterator
import java.util.Locale

/** @return the trimmed logo URL, or `null` when it is missing, empty or the text "null". */
internal fun channelLogoUrl(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

/** @return 1 or 2 locale-stable initials for a channel name. */
internal fun channelInitials(name: String?): String {
    val words = channelWords.findAll(name.orEmpty()).map { it.value }.toList()
    // The uppercase comparison makes the filter case-insensitive: "Star hd" keeps only "Star" and
    // gives "S", while "HD TV" keeps nothing, falls back to both words and gives "HT".
    val meaningful = words.filterNot { it.uppercase(Locale.ROOT) in genericChannelWords }
    return (meaningful.ifEmpty { words }).take(2).joinToString(separator = "") { word ->
        val value = word.uppercase(Locale.ROOT)
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value)
        // End of the first user-perceived character of the word.
        val end = iterator.next()
        if (end == BreakIterator.DONE) "" else value.substring(0, end)
    }.ifBlank { "TV" }
}

/**
 * A word starts with a letter or digit and may continue with combining marks and zero-width
 * joiners, so a joined cluster stays inside one word.
 */
private val channelWords = Regex("[\\p{L}\\p{N}][\\p{L}\\p{M}\\p{N}\\u200C\\u200D]*")
private val genericChannelWords = setOf("TV", "HD", "SD", "UHD", "FHD", "CHANNEL")
